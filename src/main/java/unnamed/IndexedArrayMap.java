/*
 * Exposes an index-based array map (ArrayMapBase) through java.util.Map. Its entry, key and value
 * views read and change the same storage by index through keyAt, valueAt, setValueAt and removeAt.
 * Each view is created on first request and cached in a field, so later calls return the same
 * object. Bulk key operations sit on the map and KeySet delegates to them. Entries come from an
 * iterator that serves as its own Map.Entry, so an entry only means something until that iterator
 * advances.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IndexedArrayMap extends ArrayMapBase implements Map {
   /**
    * Cached views, null until entrySet, keySet or values is first called.
    */
   public EntrySet entryView;
   public KeySet keyView;
   public ValueCollection valueView;

   public IndexedArrayMap() {
   }

   public IndexedArrayMap(int capacity) {
      super(capacity);
   }

   public IndexedArrayMap(ArrayMapBase source) {
      super(source);
   }

   /**
    * Set equality by size plus containsAll, e.g. {a,b} equals {b,a} but not {a}. A non-Set
    * argument is unequal, and a containsAll that throws NullPointerException or ClassCastException
    * also counts as unequal.
    */
   public static boolean equalSets(Set set, Object other) {
      if (set == other) {
         return true;
      } else {
         boolean result;
         if (other instanceof Set) {
            Set otherSet = (Set)other;

            try {
               if (set.size() == otherSet.size() && set.containsAll(otherSet)) {
                  result = true;
                  return result;
               }
            } catch (NullPointerException e) {
               return false;
            } catch (ClassCastException e) {
               return false;
            }
         }

         result = false;
         return result;
      }
   }

   @Override
   public boolean containsKey(Object key) {
      return super.containsKey(key);
   }

   @Override
   public boolean containsValue(Object value) {
      return super.containsValue(value);
   }

   @Override
   public Set entrySet() {
      // Creates the view on the first call and stores it, so every later call returns that same
      // view.
      EntrySet current = this.entryView;
      EntrySet view = current;
      if (current == null) {
         view = new EntrySet();
         this.entryView = view;
      }

      return view;
   }

   @Override
   public Object get(Object key) {
      return super.get(key);
   }

   @Override
   public Set keySet() {
      KeySet current = this.keyView;
      KeySet view = current;
      if (current == null) {
         view = new KeySet();
         this.keyView = view;
      }

      return view;
   }

   /**
    * Stops at the first key the map lacks; an empty collection yields true.
    */
   public boolean containsAllKeys(Collection collection) {
      Iterator iterator = collection.iterator();

      boolean result;
      do {
         if (!iterator.hasNext()) {
            return true;
         }
      } while(this.containsKey(iterator.next()));

      result = false;
      return result;
   }

   /**
    * Removes each element as a key and reports a change by comparing sizes, so absent or repeated
    * keys don't count: removing {a,a,z} from {a,b} gives true and leaves {b}.
    */
   public boolean removeKeys(Collection collection) {
      int oldSize = this.size();
      Iterator iterator = collection.iterator();

      while(iterator.hasNext()) {
         this.remove(iterator.next());
      }

      boolean changed;
      if (oldSize != this.size()) {
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }

   /**
    * Walks from the last index down, so removing at one index never moves an entry that is still
    * to be checked.
    */
   public boolean retainKeys(Collection collection) {
      int oldSize = this.size();

      for(int index = this.size() - 1; index >= 0; --index) {
         if (!collection.contains(this.keyAt(index))) {
            this.removeAt(index);
         }
      }

      boolean changed;
      if (oldSize != this.size()) {
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }

   @Override
   public void putAll(Map map) {
      // Grows capacity once, for the case where every incoming key is new, rather than repeatedly
      // while putting; duplicate keys just leave spare room.
      this.ensureCapacity(this.size() + map.size());
      Iterator iterator = map.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         this.put(entry.getKey(), entry.getValue());
      }

   }

   @Override
   public Object remove(Object key) {
      return super.remove(key);
   }

   @Override
   public Collection values() {
      ValueCollection current = this.valueView;
      ValueCollection view = current;
      if (current == null) {
         view = new ValueCollection();
         this.valueView = view;
      }

      return view;
   }

   // Iterator that doubles as the entry at its current position.
   public final class EntryIterator implements Iterator, Map.Entry {
      /**
       * True between next() and remove(): reading the entry and removing it are only valid at a
       * position next() has reached.
       */
      public boolean canRemove;
      /**
       * Index of the last entry, lowered on each remove so hasNext follows the shrinking map.
       */
      public int end;
      /**
       * Starts at -1 so the first next() moves to index 0.
       */
      public int index = -1;

      public EntryIterator() {
         this.end = IndexedArrayMap.this.size() - 1;
      }

      @Override
      public Map.Entry next() {
         if (this.hasNext()) {
            ++this.index;
            this.canRemove = true;
            // Returns the iterator itself as the entry, so a caller who keeps it sees whichever
            // entry the iterator moves to next.
            return this;
         } else {
            IteratorExceptions.throwNoSuchElement();
            return null;
         }
      }

      /**
       * Compares the other entry's key and value with those at the current index, treating nulls
       * as equal; the result is true only when both match. Before next() or after remove(), it
       * logs a warning and returns false.
       */
      @Override
      public boolean equals(Object other) {
         boolean notRetained = false;
         if (this.canRemove) {
            if (!(other instanceof Map.Entry)) {
               return false;
            } else {
               Map.Entry entry = (Map.Entry)other;
               boolean keyEqual = ObjectsUtil.equal(entry.getKey(), IndexedArrayMap.this.keyAt(this.index));
               boolean valueEqual = ObjectsUtil.equal(entry.getValue(), IndexedArrayMap.this.valueAt(this.index));
               boolean result = false;
               boolean mismatch = false;
               if (keyEqual) {
                  result = mismatch;
                  if (valueEqual) {
                     result = true;
                  }
               }

               return result;
            }
         } else {
            LogUtils.warn("This container does not support retaining Map.Entry objects");
            return notRetained;
         }
      }

      @Override
      public Object getKey() {
         if (this.canRemove) {
            return IndexedArrayMap.this.keyAt(this.index);
         } else {
            LogUtils.warn("This container does not support retaining Map.Entry objects");
            return null;
         }
      }

      @Override
      public Object getValue() {
         if (this.canRemove) {
            return IndexedArrayMap.this.valueAt(this.index);
         } else {
            LogUtils.warn("This container does not support retaining Map.Entry objects");
            return null;
         }
      }

      @Override
      public boolean hasNext() {
         boolean result;
         if (this.index < this.end) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }

      /**
       * Key hash XOR value hash, with null counted as 0, e.g. hashes 5 and 3 give 6; without a
       * current entry it logs a warning and returns 0.
       */
      @Override
      public int hashCode() {
         int valueHash = 0;
         if (this.canRemove) {
            Object key = IndexedArrayMap.this.keyAt(this.index);
            Object value = IndexedArrayMap.this.valueAt(this.index);
            int keyHash;
            if (key == null) {
               keyHash = 0;
            } else {
               keyHash = key.hashCode();
            }

            if (value != null) {
               valueHash = value.hashCode();
            }

            return keyHash ^ valueHash;
         } else {
            LogUtils.warn("This container does not support retaining Map.Entry objects");
            return 0;
         }
      }

      /**
       * Stepping index and end back keeps them in line with a map one entry shorter: with indexes
       * 0..2 and a removal at 1, index becomes 0 and end 1, so the next call to next() reads index
       * 1 again. A second remove, or one before next(), goes to IllegalStateHelper.
       */
      @Override
      public void remove() {
         if (this.canRemove) {
            IndexedArrayMap.this.removeAt(this.index);
            --this.index;
            --this.end;
            this.canRemove = false;
         } else {
            IllegalStateHelper.throwIllegalState();
         }

      }

      @Override
      public Object setValue(Object value) {
         if (this.canRemove) {
            // Writes through to the map at the current index and returns what setValueAt returns.
            return IndexedArrayMap.this.setValueAt(this.index, value);
         } else {
            LogUtils.warn("This container does not support retaining Map.Entry objects");
            return null;
         }
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         // Built from getKey and getValue, so before next() it logs two warnings and yields
         // "null=null".
         return builder.append(this.getKey()).append("=").append(this.getValue()).toString();
      }
   }

   /**
    * Defines only iterator and size; AbstractSet derives the remaining operations from these two,
    * including contains, removal through the iterator and an add that is not supported.
    */
   public final class EntrySet extends AbstractSet {
      @Override
      public Iterator iterator() {
         return IndexedArrayMap.this.new EntryIterator();
      }

      @Override
      public int size() {
         return IndexedArrayMap.this.size();
      }
   }

   /**
    * Key iterator on IndexedIterator, which gets the starting size and reads and removes through
    * these two hooks.
    */
   public final class KeyIterator extends IndexedIterator {
      public KeyIterator() {
         super(IndexedArrayMap.this.size());
      }

      @Override
      public Object elementAt(int index) {
         return IndexedArrayMap.this.keyAt(index);
      }

      @Override
      public void removeAt(int index) {
         IndexedArrayMap.this.removeAt(index);
      }
   }

   /**
    * Live key view: queries and removals go straight to the map, while adds are refused because a
    * key alone carries no value.
    */
   public final class KeySet implements Set {
      @Override
      public boolean add(Object element) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean addAll(Collection collection) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void clear() {
         IndexedArrayMap.this.clear();
      }

      @Override
      public boolean contains(Object key) {
         return IndexedArrayMap.this.containsKey(key);
      }

      @Override
      public boolean containsAll(Collection collection) {
         return IndexedArrayMap.this.containsAllKeys(collection);
      }

      @Override
      public boolean equals(Object other) {
         return IndexedArrayMap.equalSets(this, other);
      }

      /**
       * Sum of key hashes with null counted as 0, so equal key sets hash alike: keys hashing to 3
       * and 4 give 7.
       */
      @Override
      public int hashCode() {
         int total = 0;
         int index = IndexedArrayMap.this.size() - 1;

         for(int hash = 0; index >= 0; total = hash) {
            Object key = IndexedArrayMap.this.keyAt(index);
            if (key == null) {
               hash = 0;
            } else {
               hash = key.hashCode();
            }

            hash += total;
            --index;
         }

         return total;
      }

      @Override
      public boolean isEmpty() {
         return IndexedArrayMap.this.isEmpty();
      }

      @Override
      public Iterator iterator() {
         return IndexedArrayMap.this.new KeyIterator();
      }

      @Override
      public boolean remove(Object key) {
         // Removes by key lookup; a key the map lacks leaves it unchanged and returns false.
         int index = IndexedArrayMap.this.indexOfKey(key);
         if (index >= 0) {
            IndexedArrayMap.this.removeAt(index);
            return true;
         } else {
            return false;
         }
      }

      @Override
      public boolean removeAll(Collection collection) {
         return IndexedArrayMap.this.removeKeys(collection);
      }

      @Override
      public boolean retainAll(Collection collection) {
         return IndexedArrayMap.this.retainKeys(collection);
      }

      @Override
      public int size() {
         return IndexedArrayMap.this.size();
      }

      @Override
      public Object[] toArray() {
         // Copies keys in index order into a new array sized to the map.
         int size = IndexedArrayMap.this.size();
         Object[] result = new Object[size];

         for(int index = 0; index < size; ++index) {
            result[index] = IndexedArrayMap.this.keyAt(index);
         }

         return result;
      }

      /**
       * Reuses the given array when it is large enough and otherwise allocates one with the same
       * component type. If the array is longer than the map, the slot after the last key is set to
       * null, e.g. 2 keys in a length 4 array fill slots 0 and 1 and null slot 2.
       */
      @Override
      public Object[] toArray(Object[] array) {
         int size = this.size();
         Object[] result = array;
         if (array.length < size) {
            result = (Object[])Array.newInstance(array.getClass().getComponentType(), size);
         }

         for(int index = 0; index < size; ++index) {
            result[index] = IndexedArrayMap.this.keyAt(index);
         }

         if (result.length > size) {
            result[size] = null;
         }

         return result;
      }
   }

   /**
    * Live value view; values can repeat, so contains and remove act on the single index that
    * indexOfValue reports, while the bulk removals scan every entry.
    */
   public final class ValueCollection implements Collection {
      @Override
      public boolean add(Object element) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean addAll(Collection collection) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void clear() {
         IndexedArrayMap.this.clear();
      }

      @Override
      public boolean contains(Object value) {
         int index = IndexedArrayMap.this.indexOfValue(value);
         boolean result;
         if (index >= 0) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }

      @Override
      public boolean containsAll(Collection collection) {
         // Checks each element with contains and stops at the first value not found; an empty
         // collection yields true.
         Iterator iterator = collection.iterator();

         boolean result;
         do {
            if (!iterator.hasNext()) {
               return true;
            }
         } while(this.contains(iterator.next()));

         result = false;
         return result;
      }

      @Override
      public boolean isEmpty() {
         return IndexedArrayMap.this.isEmpty();
      }

      @Override
      public Iterator iterator() {
         return IndexedArrayMap.this.new ValueIterator();
      }

      @Override
      public boolean remove(Object value) {
         int index = IndexedArrayMap.this.indexOfValue(value);
         if (index >= 0) {
            IndexedArrayMap.this.removeAt(index);
            return true;
         } else {
            return false;
         }
      }

      /**
       * After a removal, index and size both step back so the freed slot is tested again: values
       * [a,b,b,c] with {b} remove index 1, test index 1 again, remove it, and leave [a,c].
       */
      @Override
      public boolean removeAll(Collection collection) {
         int size = IndexedArrayMap.this.size();
         boolean changed = false;

         int index;
         for(index = 0; index < size; ++index) {
            if (collection.contains(IndexedArrayMap.this.valueAt(index))) {
               IndexedArrayMap.this.removeAt(index);
               --index;
               --size;
               changed = true;
            }
         }

         return changed;
      }

      /**
       * Same scan as removeAll with the test reversed: entries whose value is missing from the
       * collection are removed, and an empty collection removes every entry.
       */
      @Override
      public boolean retainAll(Collection collection) {
         int size = IndexedArrayMap.this.size();
         boolean changed = false;

         int index;
         for(index = 0; index < size; ++index) {
            if (!collection.contains(IndexedArrayMap.this.valueAt(index))) {
               IndexedArrayMap.this.removeAt(index);
               --index;
               --size;
               changed = true;
            }
         }

         return changed;
      }

      @Override
      public int size() {
         return IndexedArrayMap.this.size();
      }

      @Override
      public Object[] toArray() {
         int size = IndexedArrayMap.this.size();
         Object[] result = new Object[size];

         for(int index = 0; index < size; ++index) {
            result[index] = IndexedArrayMap.this.valueAt(index);
         }

         return result;
      }

      @Override
      public Object[] toArray(Object[] array) {
         // Same filling rule as the key view's toArray, with values instead of keys.
         int size = this.size();
         Object[] result = array;
         if (array.length < size) {
            result = (Object[])Array.newInstance(array.getClass().getComponentType(), size);
         }

         for(int index = 0; index < size; ++index) {
            result[index] = IndexedArrayMap.this.valueAt(index);
         }

         if (result.length > size) {
            result[size] = null;
         }

         return result;
      }
   }

   /**
    * Value counterpart of KeyIterator: elements come from valueAt, and removing one still deletes
    * its whole entry.
    */
   public final class ValueIterator extends IndexedIterator {
      public ValueIterator() {
         super(IndexedArrayMap.this.size());
      }

      @Override
      public Object elementAt(int index) {
         return IndexedArrayMap.this.valueAt(index);
      }

      @Override
      public void removeAt(int index) {
         IndexedArrayMap.this.removeAt(index);
      }
   }
}
