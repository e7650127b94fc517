// Stand-in for Cumulus' ModalForm: a title, content and two buttons (0 = button1, 1 = button2).
package org.geysermc.cumulus.form;

import java.util.function.BiConsumer;

import org.geysermc.cumulus.response.ModalFormResponse;

public final class ModalForm implements Form {

    private final String title;
    private final String content;
    private final String button1;
    private final String button2;
    private final BiConsumer<ModalForm, ModalFormResponse> validResultHandler;

    private ModalForm(final Builder builder) {
        title = builder.title;
        content = builder.content;
        button1 = builder.button1;
        button2 = builder.button2;
        validResultHandler = builder.validResultHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    public String button1() {
        return button1;
    }

    public String button2() {
        return button2;
    }

    /** Stand-in hook: the player clicked button {@code buttonId}. */
    public void answer(final int buttonId) {
        // Only a valid-result handler is kept here, while Cumulus builders also take closed and
        // invalid-result handlers; any buttonId is passed on, not only 0 or 1.
        if (validResultHandler != null) validResultHandler.accept(this, new ModalFormResponse(buttonId));
    }

    public static final class Builder {

        private String title = "";
        private String content = "";
        private String button1 = "";
        private String button2 = "";
        private BiConsumer<ModalForm, ModalFormResponse> validResultHandler;

        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        public Builder content(final String content) {
            this.content = content;
            return this;
        }

        public Builder button1(final String text) {
            button1 = text;
            return this;
        }

        public Builder button2(final String text) {
            button2 = text;
            return this;
        }

        public Builder validResultHandler(final BiConsumer<ModalForm, ModalFormResponse> handler) {
            validResultHandler = handler;
            return this;
        }

        public ModalForm build() {
            return new ModalForm(this);
        }
    }
}
