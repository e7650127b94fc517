// Stand-in for Cumulus' SimpleFormResponse: the button a player clicked on a SimpleForm.
package org.geysermc.cumulus.response;

import org.geysermc.cumulus.component.ButtonComponent;

public record SimpleFormResponse(ButtonComponent clickedButton) {
}
