// Stand-in for Cumulus' Form: the common type of the forms Floodgate sends to Bedrock players.
package org.geysermc.cumulus.form;

public interface Form {

    String title();
}
