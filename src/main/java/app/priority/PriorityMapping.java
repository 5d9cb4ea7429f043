/*
 * Maps three transport Priority values to small ints and back, with a HashMap in one direction and
 * a SparseArray in the other. The static block fills the HashMap and then builds the SparseArray
 * from it.
 */
package app.priority;

import app.text.StringFormatter;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

public abstract class PriorityMapping {
   public static final HashMap<Priority, Integer> valueByPriority = new HashMap<>();
   public static final SparseArray<Priority> priorityByValue = new SparseArray<>();

   /**
    * An int with no mapping, such as 3 or -1, finds no entry and raises IllegalArgumentException.
    */
   public static Priority fromValue(int value) {
      Priority priority = PriorityMapping.priorityByValue.get(value);
      if (priority == null) {
         throw new IllegalArgumentException(StringFormatter.concat("Unknown Priority for value ", value));
      } else {
         return priority;
      }
   }

   /**
    * A Priority outside the three mapped ones, or null, finds no entry and raises
    * IllegalStateException.
    */
   public static int toValue(Priority priority) {
      Integer value = valueByPriority.get(priority);
      if (value == null) {
         throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
      } else {
         return value;
      }
   }

   static {
      valueByPriority.put(Priority.DEFAULT, 0);
      valueByPriority.put(Priority.VERY_LOW, 1);
      valueByPriority.put(Priority.HIGHEST, 2);

      // HashMap gives its keys in no set order, and SparseArray.append falls back to a sorted
      // insert when a key is not larger than the previous one.
      for (Priority p : valueByPriority.keySet()) {
         priorityByValue.append(valueByPriority.get(p), p);
      }
   }
}
