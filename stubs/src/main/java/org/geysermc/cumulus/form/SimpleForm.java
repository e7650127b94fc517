// Stand-in for Cumulus' SimpleForm: a titled list of buttons, answered with the clicked button.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.geysermc.cumulus.component.ButtonComponent;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

public final class SimpleForm implements Form {

    private final String title;
    private final List<ButtonComponent> buttons;
    private final BiConsumer<SimpleForm, SimpleFormResponse> validResultHandler;

    private SimpleForm(final Builder builder) {
        title = builder.title;
        buttons = List.copyOf(builder.buttons);
        validResultHandler = builder.validResultHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String title() {
        return title;
    }

    public List<ButtonComponent> buttons() {
        return buttons;
    }

    /** Stand-in hook: the player clicked button {@code buttonId}. */
    public void answer(final int buttonId) {
        // Only the valid-result handler exists here, unlike Cumulus; an id outside the button list
        // throws IndexOutOfBoundsException from List.get.
        if (validResultHandler != null) validResultHandler.accept(this, new SimpleFormResponse(buttons.get(buttonId)));
    }

    public static final class Builder {

        private String title = "";
        private final List<ButtonComponent> buttons = new ArrayList<>();
        private BiConsumer<SimpleForm, SimpleFormResponse> validResultHandler;

        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        public Builder button(final String text) {
            return button(text, null);
        }

        public Builder button(final String text, final FormImage image) {
            buttons.add(new ButtonComponent(text, image));
            return this;
        }

        public Builder validResultHandler(final BiConsumer<SimpleForm, SimpleFormResponse> handler) {
            validResultHandler = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(this);
        }
    }
}
