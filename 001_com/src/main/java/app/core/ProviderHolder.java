package app.core;

public class ProviderHolder {

    /**
     * Public mutable static; replacing it changes the provider for every reader.
     */
    public static SwitchProvider provider = new DefaultSwitchProvider();

}
