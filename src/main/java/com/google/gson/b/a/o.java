/*
 * Wraps a declared-type adapter so that reading always goes to that adapter, while writing may
 * switch to the adapter for the value's runtime class. write asks getRuntimeTypeIfMoreSpecific for
 * a narrower type and fetches that type's adapter from the shared Gson context. It keeps the
 * declared adapter when the runtime one is reflective and the declared one is not.
 */
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class o<T> extends TypeAdapter<T> {
   private final Gson context;
   private final TypeAdapter<T> delegate;
   private final Type type;

   o(Gson gson, TypeAdapter<T> delegate, Type declaredType) {
      this.context = gson;
      this.delegate = delegate;
      this.type = declaredType;
   }

   @Override
   public T read(JsonReader in) throws IOException {
      return this.delegate.read(in);
   }

   @Override
   public void write(JsonWriter out, T value) throws IOException {
      TypeAdapter chosen = this.delegate;
      // For example, a declared type Object with a String value yields String.class, while a null
      // value keeps the declared type.
      Type runtimeType = getRuntimeTypeIfMoreSpecific(this.type, value);
      if(runtimeType != this.type) {
         TypeAdapter runtimeTypeAdapter = this.context.getAdapter(TypeToken.get(runtimeType));
         // Keep the declared adapter when only a reflective one exists for the runtime type
         if(!(runtimeTypeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter) || this.delegate instanceof ReflectiveTypeAdapterFactory.Adapter) {
            chosen = runtimeTypeAdapter;
         }
      }

      chosen.write(out, value);
   }

   private Type getRuntimeTypeIfMoreSpecific(Type type, Object value) {
      if(value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)) {
         type = value.getClass();
      }

      return type;
   }
}
