/* Stand-in for the game server's API, which cannot be had here: only the members the plugin calls, plus the public hooks the stand-in host (stubs.server) needs. */
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes a JSON object into a new T, field by field; absent keys leave the field unset. */
public class BuilderCodec<T> implements Codec<T> {
    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter) {
        void read(T target, com.google.gson.JsonObject json) {
            F value = key.decode(json);
            if (value != null) setter.accept(target, value);
        }
    }

    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    @Override
    public T decodeValue(JsonElement json) {
        T target = factory.get();
        for (Field<T, ?> field : fields) field.read(target, json.getAsJsonObject());
        return target;
    }

    public T decodeJson(String json) {
        return decode(JsonParser.parseString(json));
    }

    public static final class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory) {
            this.factory = factory;
        }

        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(key, setter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(factory, fields);
        }
    }
}
