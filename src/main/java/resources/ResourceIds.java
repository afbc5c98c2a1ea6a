package resources;

/**
 * Resource identifiers.
 */
public final class ResourceIds {

    public static final int firstId;

    public static final int secondId;

    public static final int thirdId;

    static {
        firstId = 2130903085;
        secondId = 2130903630;
        thirdId = 2130903873;
    }

}
