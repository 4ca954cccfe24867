package com.mt.airad;

import java.lang.reflect.Field;

final class ReflectUtil {
  private ReflectUtil() {
  }

  /**
   * Sets the named field declared by the object's class or one of its superclasses.
   *
   * @return false when there is no such field or it can't be set
   */
  static boolean setFieldValue(Object object, String name, Object value) {
    // Walks up from the runtime class, so a subclass field hides a superclass field of the same
    // name.
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
        return true;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (Exception e) {
        // Any other failure, such as a value of the wrong type, stops the search and gives false.
        return false;
      }
    }
    return false;
  }
}
