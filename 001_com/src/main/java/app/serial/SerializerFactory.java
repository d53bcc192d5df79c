/*
 * Factories that hand Kryo a Serializer for a class, with isSupported telling whether a class can
 * be handled. FactoryBase accepts every class. The four config-holding factories build a new
 * serializer of their kind on each call from a clone of their config; InstanceFactory returns one
 * shared serializer, and ClassFactory builds a new instance of a given serializer class by
 * reflection.
 */
package app.serial;

import com.esotericsoftware.kryo.Kryo;

import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.esotericsoftware.kryo.serializers.TaggedFieldSerializer;
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import serializer.BeanSerializer;
import util.TypeNames;

public interface SerializerFactory<T extends Serializer> {

    public T newSerializer(Kryo kryo, Class type);

    public boolean isSupported(Class type);

    abstract class FactoryBase<T extends Serializer> implements SerializerFactory<T> {

        @Override
        public boolean isSupported(Class type) {
            // Every class is accepted; a factory that can only handle some classes has to override
            // this.
            return true;
        }
    }

    public class DefaultFactory extends FactoryBase<BeanSerializer> {
        /**
         * Held for the factory's life; getConfig returns this same object, so changes made through
         * it apply to serializers created afterwards.
         */
        private final BeanSerializer.Config config;

        /**
         * Create a DefaultFactory with a default configuration.
         */
        public DefaultFactory() {
            this.config = new BeanSerializer.Config();
        }

        /**
         * Create a DefaultFactory.
         */
        public DefaultFactory(BeanSerializer.Config config) {
            this.config = config;
        }

        public BeanSerializer.Config getConfig() {
            return config;
        }

        @Override
        public BeanSerializer newSerializer(Kryo kryo, Class type) {
            // Each call builds a separate serializer and passes config.clone() rather than the
            // held config itself.
            return new BeanSerializer<>(kryo, type, config.clone());
        }
    }

    public class VersionFactory extends FactoryBase<VersionFieldSerializer> {
        private final VersionFieldSerializer.a config;

        /**
         * Create a VersionFactory with a default configuration.
         */
        public VersionFactory() {
            this.config = new VersionFieldSerializer.a();
        }

        /**
         * Create a VersionFactory.
         */
        public VersionFactory(VersionFieldSerializer.a config) {
            this.config = config;
        }

        public VersionFieldSerializer.a getConfig() {
            return config;
        }

        @Override
        public VersionFieldSerializer newSerializer(Kryo kryo, Class type) {
            // Same pattern as DefaultFactory: a new VersionFieldSerializer per call, built from
            // config.clone().
            return new VersionFieldSerializer<>(kryo, type, config.clone());
        }
    }

    public class TaggedFactory extends FactoryBase<TaggedFieldSerializer> {
        private final TaggedFieldSerializer.a config;

        /**
         * Create a TaggedFactory with a default configuration.
         */
        public TaggedFactory() {
            this.config = new TaggedFieldSerializer.a();
        }

        /**
         * Create a TaggedFactory.
         */
        public TaggedFactory(TaggedFieldSerializer.a config) {
            this.config = config;
        }

        public TaggedFieldSerializer.a getConfig() {
            return config;
        }

        @Override
        public TaggedFieldSerializer newSerializer(Kryo kryo, Class type) {
            // A new TaggedFieldSerializer per call, also built from config.clone().
            return new TaggedFieldSerializer<>(kryo, type, config.clone());
        }
    }

    public class FieldFactory extends FactoryBase<FieldSerializer> {
        private final FieldSerializer.b config;

        /**
         * Create a FieldFactory with a default configuration.
         */
        public FieldFactory() {
            this.config = new FieldSerializer.b();
        }

        /**
         * Create a FieldFactory.
         */
        public FieldFactory(FieldSerializer.b config) {
            this.config = config;
        }

        public FieldSerializer.b getConfig() {
            return config;
        }

        @Override
        public FieldSerializer newSerializer(Kryo kryo, Class type) {
            // A new FieldSerializer per call, built from config.clone().
            return new FieldSerializer<>(kryo, type, config.clone());
        }
    }

    public class InstanceFactory<T extends Serializer> extends FactoryBase<T> {
        /**
         * One serializer shared by every class this factory serves, whatever Kryo or type is
         * passed in.
         */
        private final T serializer;

        /**
         * Create a SerializerFactory that reuses the specified serializer instance.
         */
        public InstanceFactory(T serializer) {
            this.serializer = serializer;
        }

        @Override
        public T newSerializer(Kryo kryo, Class type) {
            return serializer;
        }
    }

    public class ClassFactory<T extends Serializer> extends FactoryBase<T> {
        /**
         * Serializer class that is instantiated afresh on each newSerializer call.
         */
        private final Class<T> serializerClass;

        /**
         * Create a SerializerFactory that creates a new serializer instance for each class.
         */
        public ClassFactory(Class<T> serializerClass) {
            this.serializerClass = serializerClass;
        }

        /**
         * Public constructors are tried in order: (Kryo, Class), (Kryo),
         * (Class), then no-arg. Only a missing constructor moves on to the next form. A
         * constructor that exists but fails ends the search at once.
         */
        static public <T extends Serializer> T createInstance(Kryo kryo, Class<T> serializerClass, Class type) {
            // The outer catch wraps any failure from the tries below, including the no-arg
            // fallback, in an IllegalArgumentException that keeps the cause.
            try {
                try {
                    return serializerClass.getConstructor(Kryo.class, Class.class).newInstance(kryo, type);
                } catch (NoSuchMethodException ignored) {
                }
                try {
                    return serializerClass.getConstructor(Kryo.class).newInstance(kryo);
                } catch (NoSuchMethodException ignored) {
                }
                try {
                    // Example: a serializer class with only a (Class) constructor fails the first
                    // two lookups with NoSuchMethodException and is built here with type.
                    return serializerClass.getConstructor(Class.class).newInstance(type);
                } catch (NoSuchMethodException ignored) {
                }
                // Last resort: if this also fails, for instance because the class has no
                // accessible no-arg constructor, the exception reaches the outer catch.
                return serializerClass.newInstance();
            } catch (Exception ex) {
                // The message names both the serializer class and the target type, as rendered by
                // TypeNames.toName.
                throw new IllegalArgumentException("Unable to create serializer \""
                        + serializerClass.getName() + "\" for class: " + TypeNames.toName(type), ex);
            }
        }

        @Override
        public T newSerializer(Kryo kryo, Class type) {
            return createInstance(kryo, serializerClass, type);
        }
    }
}
