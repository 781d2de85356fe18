package de.daltezo.casacontrolpremiumv2.persistence;

/**
 * Maps the conditionControlItem table: the condition ("when") device of an interaction. Each row
 * links an interaction id (handed in through ControlItem.sceneId) to a control item's db id and
 * holds the values stored for it, in the same columns as InteractionItems.
 */
public class InteractionConditionItems extends InteractionItems {

    public InteractionConditionItems() {
        super("conditionControlItem");
    }
}
