/*
 * Converts enum constants to and from JSON strings, using each constant's SerializedName value
 * when present and its name otherwise. The constructor fills two maps, one for each direction,
 * from the enum's constants. readConstant and writeConstant look names up in those maps, and the
 * untyped read and write overrides just cast and forward to them.
 */
package com.google.gson.b.a;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

final class q<T extends Enum<T>> extends TypeAdapter {
   private final Map<String, T> nameToConstant = new HashMap();
   private final Map<T, String> constantToName = new HashMap();

   public q(Class<T> classOfT) {
      try {
         Enum[] constants = classOfT.getEnumConstants();
         int count = constants.length;

         for(int i = 0; i < count; ++i) {
            Enum constant = constants[i];
            String name = constant.name();
            Field field = classOfT.getField(name);
            SerializedName annotation = field.getAnnotation(SerializedName.class);
            if(annotation != null) {
               name = annotation.value();
            }

            this.nameToConstant.put(name, (T) constant);
            this.constantToName.put((T) constant, name);
         }

      } catch (NoSuchFieldException e) {
         // Every enum constant is a public field named after the constant, so getField on its own
         // name is treated as unable to fail.
         throw new AssertionError();
      }
   }

   public T readConstant(JsonReader in) throws IOException {
      if(in.peek() == JsonToken.NULL) {
         in.nextNull();
         return null;
      }
      // A string that is in neither the names nor the annotation values is absent from the map, so
      // it yields null rather than an error.
      return this.nameToConstant.get(in.nextString());
   }

   public void writeConstant(JsonWriter out, T value) throws IOException {
      out.value(value == null?null:this.constantToName.get(value));
   }

   @Override
   public void write(JsonWriter out, Object value) throws IOException {
      writeConstant(out, (T) value);
   }

   @Override
   public Object read(JsonReader in) throws IOException {
      return readConstant(in);
   }
}
