/**
 * Mixes or skips a run of samples across every child entry in links, stopping at the points where
 * scheduled entries in delayed fall due. pending counts samples passed since the delays were last
 * reduced. nextDue holds the delay of the entry at delayed.sentinel.prev, or -1 when delayed is
 * empty. When a run reaches nextDue, mix and skip handle the samples up to it, reduce every delay,
 * ask the due entry for its next delay, then reschedule or drop it and go on with the rest.
 */
final class SoundMixer extends ListEntry
{
	/**
	 * Same splitting as mix, but only advances nodes without mixing.
	 */
	final synchronized void skip(int count)
	{
		do {
			if(nextDue < 0) {
				skipAll(count);
				return;
			}
			// If the whole run ends before the due point, only pending grows and every delay stays
			// as it is.
			if(pending + count < nextDue) {
				pending += count;
				skipAll(count);
				return;
			}
			int amt = nextDue - pending;
			skipAll(amt);
			count -= amt;
			pending += amt;
			advanceDelays();
			ScheduledNode node = (ScheduledNode)delayed.unlinkLast(2);
			synchronized(node) {
				int delay = node.nextDelay(this);
				if(delay < 0) {
					node.delay = 0;
					removeNode(node);
				} else {
					node.delay = delay;
					insertSorted(node.prev, node);
				}
			}
		} while(count != 0);
	}
	
	/**
	 * Wraps the source range in a child entry that later mix and skip calls reach through links.
	 */
	final void enqueueSource(Source source, int start, int length)
	{
		linkNode(SourceFactory.create(source, start, length));
	}

	final int available()
	{
		return 0;
	}
	
	final ListEntry firstChild()
	{
		return (ListEntry)links.unlinkLast(2);
	}
	
	final ListEntry nextChild()
	{
		return (ListEntry)links.unlinkFirst(-208);
	}
	
	private final void writeAll(int[] buf, int off, int cnt)
	{
		for(ListEntry node = (ListEntry)links.unlinkLast(2); node != null; node = (ListEntry)links.unlinkFirst(-208))
			node.mix(buf, off, cnt);
	}
	
	private final void advanceDelays()
	{
		// With nothing pending, the delays are already current.
		if(pending <= 0)
			return;
		for(ScheduledNode node = (ScheduledNode)delayed.unlinkLast(2); node != null; node = (ScheduledNode)delayed.unlinkFirst(-208))
			node.delay -= pending;

		// Since pending equals nextDue when called from mix or skip, nextDue drops to 0 here.
		nextDue -= pending;
		pending = 0;
	}
	
	private final void skipAll(int amt)
	{
		for(ListEntry node = (ListEntry)links.unlinkLast(2); node != null; node = (ListEntry)links.unlinkFirst(-208))
			node.skip(amt);
	}
	
	private final synchronized void linkNode(ListEntry entry)
	{
		links.linkNode((byte)116, entry);
	}
	
	final synchronized void mix(int[] buf, int off, int cnt)
	{
		do {
			if(nextDue < 0) {
				writeAll(buf, off, cnt);
				return;
			}
			if(pending + cnt < nextDue) {
				pending += cnt;
				writeAll(buf, off, cnt);
				return;
			}
			// Example: pending 100, nextDue 300, cnt 512 mixes 200 samples, moves off by 200 and
			// leaves 312. advanceDelays then takes 300 off every delay.
			int amt = nextDue - pending;
			writeAll(buf, off, amt);
			off += amt;
			cnt -= amt;
			pending += amt;
			advanceDelays();
			ScheduledNode node = (ScheduledNode)delayed.unlinkLast(2);
			synchronized(node) {
				int delay = node.nextDelay(this);
				// A negative delay means the entry is done, so it is finished and removed, and
				// nextDue moves to the new entry at sentinel.prev or to -1.
				if(delay < 0) {
					node.delay = 0;
					removeNode(node);
				} else {
					node.delay = delay;
					insertSorted(node.prev, node);
				}
			}
		} while(cnt != 0);
	}
	
	// Keeps the delayed list ordered by delay.
	private final void insertSorted(LinkedNode position, ScheduledNode newNode)
	{
		// Afterwards nextDue mirrors the delay of the entry at sentinel.prev, so mix and skip
		// need not scan the list.
		for(; position != delayed.sentinel && ((ScheduledNode)position).delay <= newNode.delay; position = position.prev);
		Model.insertBefore(newNode, position, (byte)-113);
		nextDue = ((ScheduledNode)delayed.sentinel.prev).delay;
	}
	
	private final void removeNode(ScheduledNode node)
	{
		node.unlink(-19909);
		node.finish();
		LinkedNode last = delayed.sentinel.prev;
		// A nextDue of -1 sends mix and skip down their direct path with no splitting.
		if(last == delayed.sentinel) {
			nextDue = -1;
			return;
		} else {
			nextDue = ((ScheduledNode)last).delay;
			return;
		}
	}

	private NodeList links;
	private NodeList delayed;
	private int pending;
	private int nextDue;

	public SoundMixer()
	{
		links = new NodeList();
		delayed = new NodeList();
		nextDue = -1;
		pending = 0;
	}
}
