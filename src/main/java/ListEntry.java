/**
 * A node of the sound mixer: it mixes samples into a buffer or skips them.
 */
abstract class ListEntry extends LinkedNode {
	boolean active;
	ListEntry linked;
	int counter;

	abstract ListEntry firstChild();

	abstract ListEntry nextChild();

	abstract void mix(int[] buf, int off, int count);

	abstract void skip(int count);

	abstract int available();
}
