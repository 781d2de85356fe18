package de.daltezo.casacontrolpremiumv2.persistence;

/**
 * Maps the interactionControlItem table: the action devices of an interaction. Each row links an
 * interaction id (handed in through ControlItem.sceneId, stored in interactionId) to a control
 * item's db id and holds the values stored for it, as SceneItems does for scenes.
 */
public class InteractionItems extends SceneItems {

    public InteractionItems() {
        this("interactionControlItem");
    }

    protected InteractionItems(String table) {
        super(table, "interactionId");
    }
}
