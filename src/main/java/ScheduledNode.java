/**
 * A mixer node that runs after a delay in samples; nextDelay gives the next one, negative ends it.
 */
abstract class ScheduledNode extends LinkedNode {
	/**
	 * Samples left until the node is due; the mixer lowers it as samples pass.
	 */
	int delay;

	abstract int nextDelay(SoundMixer owner);

	abstract void finish();
}
