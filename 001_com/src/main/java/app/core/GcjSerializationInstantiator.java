/*
 * Objenesis instantiator for GCJ that builds objects the way deserialization does, without running
 * the target's own constructors. The constructor asks SerializationHelper for the non-serializable
 * superclass once. newInstance() passes that class and the target type to the base class's GCJ
 * newObject method on its dummy stream, casts the result, and wraps any exception in
 * ObjenesisException.
 */
package app.core;

import org.objenesis.ObjenesisException;
import org.objenesis.instantiator.annotations.Instantiator;
import org.objenesis.instantiator.annotations.Typology;
import org.objenesis.instantiator.gcj.GCJInstantiatorBase;

@Instantiator(Typology.SERIALIZATION)
public class GcjSerializationInstantiator<T> extends GCJInstantiatorBase<T> {
	private Class<? super T> superType;

	public GcjSerializationInstantiator(Class<T> clazz) {
		super(clazz);
		superType = SerializationHelper.getNonSerializableSuperClass(clazz);
	}

	@Override
	public T newInstance() {
		try {
			return type.cast(newObjectMethod.invoke(dummyStream, type, superType));
		} catch (Exception e) {
            throw new ObjenesisException(e);
		}
	}
}
