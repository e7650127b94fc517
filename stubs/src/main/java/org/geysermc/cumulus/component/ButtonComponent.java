// Stand-in for Cumulus' ButtonComponent: a form button's text and optional image.
package org.geysermc.cumulus.component;

import org.geysermc.cumulus.util.FormImage;

public record ButtonComponent(String text, FormImage image) {
}
