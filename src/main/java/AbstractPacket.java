/**
 * Abstract LinkedNode subclass that adds only an int flags field and an empty constructor.
 */
abstract class AbstractPacket extends LinkedNode {
   int flags;

   public AbstractPacket() {
   }
}
