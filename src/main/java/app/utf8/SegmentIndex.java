/*
 * Binary search over a sorted int array, used to find which segment of a SegmentList holds a byte
 * position.
 */
package app.utf8;

import app.buffer.SegmentList;

public final class SegmentIndex {
   public static final int binarySearch(int[] array, int element, int fromIndex, int toIndex) {
      int low = fromIndex;
      int high = toIndex - 1;

      while(low <= high) {
         int mid = low + high >>> 1;
         int midVal = array[mid];
         if (midVal < element) {
            low = mid + 1;
         } else {
            if (midVal <= element) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return -low - 1;
   }

   public static final int segmentIndex(SegmentList segmentList, int pos) {
      int it = binarySearch(segmentList.getDirectory(), pos + 1, 0, segmentList.getSegments().length);
      // A missing key maps to its insertion point. With directory [3, 7, 10], pos 2 finds 3 at
      // index 0, while pos 3 seeks 4 and returns 1.
      return it >= 0 ? it : ~it;
   }
}
