package eu.valvalin.r2.core.model;

/**
 * This enumerated type is used to set the action on model's object.
 */
public enum ModelAction {

    /* Model action none.*/ NONE, 
    /* Model action insert.*/ INSERT, 
    /* Model action update.*/ UPDATE, 
    /* Model action delete.*/ DELETE, 
    /* Model action select.*/ SELECT;
    
}
