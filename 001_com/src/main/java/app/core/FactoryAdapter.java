/*
 * Each create call builds a fresh JsonDispatcher; the stored provider must be a JsonProvider,
 * otherwise the cast throws.
 */
package app.core;

public class FactoryAdapter implements Factory{
    public final BaseProvider provider;
    public FactoryAdapter(BaseProvider provider){this.provider = provider;}



    @Override
    public Object create() { return new JsonDispatcher((JsonProvider) provider); }
}
