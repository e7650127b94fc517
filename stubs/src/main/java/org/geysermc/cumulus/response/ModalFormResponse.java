// Stand-in for Cumulus' ModalFormResponse: the button a player clicked on a ModalForm (0 or 1).
package org.geysermc.cumulus.response;

public record ModalFormResponse(int clickedButtonId) {
}
