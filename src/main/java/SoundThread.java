/**
 * Runs a background loop that services two AudioDevice slots and calls client.dispatch until
 * stopped. It also holds static helpers: a progress logger, an xor helper, a bulk loader that
 * fills many shared static tables from two decoded data entries, a character sanitizer and a
 * substring replacer. The loop and the helpers share client.controlFlag. When it is nonzero, the
 * run loop and every loop in loadDefinitions and sanitizeName execute their first pass even when
 * their normal condition fails. loadDefinitions itself increments that flag when
 * GameApplet.pending is nonzero. run and the static helpers other than replaceAll wrap a
 * RuntimeException with a description of the call through PacketBuffer.wrapException.
 */
final class SoundThread
implements Runnable
{

	/**
	 * Passed to client.dispatch on every pass of the run loop.
	 */
	Platform	platform;
	/**
	 * This and the other static int counters ending in Count are incremented once per call of
	 * their method and are not read here.
	 */
	static int	loadCount;
	/**
	 * Set true as run starts and false in its finally block, so it reads false once the loop has
	 * ended, whether normally or through an exception.
	 */
	volatile boolean	running;
	static int	printCount;
	static int	sentinel;
	/**
	 * Holds two entries, matching the fixed bound of 2 in run; a null entry is skipped. Being
	 * volatile, a newly stored array is seen by the running loop on its next pass.
	 */
	volatile AudioDevice[]	slots;
	static int	decodeCount;
	/**
	 * Re-read on every pass of the run loop; once it is true, the loop ends after the pass in
	 * progress.
	 */
	volatile boolean	stopped;
	static int	runCount;
	static int	replaceCount;
	/**
	 * Sized by Model.vertexCount and filled in loadDefinitions by the last loop of that section.
	 */
	static int[]	flagTable;
	/**
	 * Third string table of the first loadDefinitions section; blanked to "" for members-only
	 * entries when members is false.
	 */
	static String[]	names;
	/**
	 * Starts with two prompt lines from the static initializer; loadDefinitions sets it to null
	 * whenever its flags argument is not -716.
	 */
	static String[]	prompts;

	/**
	 * Builds message, TexturedSpanB.suffix, " - ", percent and "%" into one string and passes it
	 * to DownloadTask.app.addMessage. For example, "Loading" with percent 40 gives "Loading" +
	 * suffix + " - 40%".
	 */
	static final void logMessage(String message, boolean retry, int percent)
	{
		try
		{
			printCount++;
			DownloadTask.app.addMessage(GlyphTables.count, new StringBuffer(String.valueOf(message)).append(TexturedSpanB.suffix)
					.append(" - ").append(percent).append("%").toString(), 132);
			if (!retry)
			{
				return;
			} else
			{
				// When retry is true, one more message is logged with a null message, which
				// String.valueOf renders as "null", and percent -78. Passing false here stops the
				// recursion after that single extra call.
				logMessage(null, false, -78);
				return;
			}
		}
		catch (RuntimeException x)
		{
			// The message text is not copied into the description; only "{...}" or "null" is
			// recorded, along with retry and percent.
			throw PacketBuffer.wrapException(x,
					new StringBuffer("c.A(").append(message != null ? "{...}" : "null").append(',').append(retry).append(',')
							.append(percent).append(')').toString());
		}
	}

	/**
	 * The inner catch logs any Exception from the loop through ColorModelHolder.logError instead
	 * of rethrowing it. The outer catch therefore only wraps a RuntimeException raised outside
	 * that inner block, for example by the logging call.
	 */
	@Override
	public final void run()
	{
		// Read once into a local variable, so a later change to client.controlFlag does not alter
		// this loop's first-pass rule.
		int controlFlag = client.controlFlag;
		try
		{
			running = true;
			runCount++;

			try
			{
				// with controlFlag set the first pass runs before the stop flag is tested
				for (boolean first = true; (first && controlFlag != 0) || !stopped; first = false)
				{
					for (int i = 0; i < 2; i++)
					{
						// Each slot is read once into a local variable, so the null check and pump
						// use the same reference even if another thread replaces the volatile
						// array between them.
						AudioDevice device = slots[i];
						if (device != null)
						{
							device.pump(-1634);
						}
					}

					// The pause and the dispatch happen after both slots are pumped, once per
					// pass, including the forced first pass when controlFlag is nonzero.
					ThreadUtil.sleep(10L, 125);
					client.dispatch(platform, null, (byte) 125);
				}

			}
			catch (Exception exception)
			{
				ColorModelHolder.logError(null, exception, 6443);
			}
			finally
			{
				// Runs even after an exception was logged, so running never stays true after the
				// loop has left.
				running = false;
			}
		}
		catch (RuntimeException x)
		{
			throw PacketBuffer.wrapException(x, new StringBuffer("c.run(").append(')').toString());
		}
	}

	/**
	 * Plain bitwise xor. loadDefinitions uses it to derive reader arguments from flags.
	 */
	static int xor(int left, int right)
	{
		try
		{
			return left ^ right;
		}
		catch (RuntimeException x)
		{
			throw PacketBuffer.wrapException(x, new StringBuffer("c.D(").append(left).append(',').append(right).append(')').toString());
		}

	}

	// With controlFlag set, every loop below runs its first pass before testing its bound.
	static final void loadDefinitions(byte[] definitionData, boolean members, int flags)
	{
		// The readers take no index, so each value they return depends only on call order. Every
		// table is read in full before the next table starts, and moving a loop would shift which
		// values land in which table.
		int controlFlag = client.controlFlag;
		try
		{
			loadCount++;
			// Two named entries are decoded from definitionData into WorldMap.scratch and
			// HuffmanCodec.pendingBuffer. The two fields reset to 0 after them are set before any
			// value is read.
			WorldMap.scratch = PixelRenderer.decodeBytes(definitionData, 29418, 0, "string.dat");
			ColorModelHolder.offset = 0;
			HuffmanCodec.pendingBuffer = PixelRenderer.decodeBytes(definitionData, 29418, 0, "integer.dat");
			HuffmanCodec.lengthCount = 0;
			// First section count; every array allocated below is sized to it, so a count of 0
			// gives empty arrays and, with controlFlag zero, loops that never run.
			WorldMap.idleCount = ValueReader.readValue(true);
			TexturedSpanD.dstPixels = new int[WorldMap.idleCount];
			Mixer2.labelNames = new String[WorldMap.idleCount];
			NetConfig.widths = new int[WorldMap.idleCount];
			PixelRenderer.lineBufB = new int[WorldMap.idleCount];
			client.levelTable = new int[WorldMap.idleCount];
			ValueReader.ranks = new int[WorldMap.idleCount];
			BufferPool.scratchIntsTwo = new int[WorldMap.idleCount];
			AudioDevice.sizes = new int[WorldMap.idleCount];
			UiText.menuTexts = new String[WorldMap.idleCount];
			UiText.tableB = new int[WorldMap.idleCount];
			names = new String[WorldMap.idleCount];
			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				UiText.menuTexts[i] = NetConfig.readString(xor(flags, -707));
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				Mixer2.labelNames[i] = NetConfig.readString(xor(flags, -707));
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				names[i] = NetConfig.readString(xor(flags, -707));
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				AudioDevice.sizes[i] = ValueReader.readValue(true);
				// Keeps UiText.state at least one above the largest size read. For example, sizes
				// 3, 7 and 2 with state starting at 0 leave state at 8. The value only grows here
				// and is never reset.
				if (1 + AudioDevice.sizes[i] > UiText.state)
				{
					UiText.state = 1 + AudioDevice.sizes[i];
				}
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				NetConfig.widths[i] = client.readValue(122);
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanD.dstPixels[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				PixelRenderer.lineBufB[i] = Span.incCursor(flags + 15610);
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				client.levelTable[i] = ValueReader.readValue(true);
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				BufferPool.scratchIntsTwo[i] = client.readValue(120);
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				ValueReader.ranks[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				UiText.tableB[i] = Span.incCursor(14894);
			}

			// members-only entries are blanked out when members content is off
			for (int i = 0; i < WorldMap.idleCount || (i == 0 && controlFlag != 0); i++)
			{
				// ~x == -2 holds only when x is 1, so entries whose UiText.tableB value is 1 are
				// overwritten when members is false. Their two texts become fixed members
				// messages, name and numeric fields are cleared, and ValueReader.ranks is forced
				// to 1.
				if (!members && ~UiText.tableB[i] == -2)
				{
					UiText.menuTexts[i] = "Members object";
					Mixer2.labelNames[i] = "You need to be a member to use this object";
					NetConfig.widths[i] = 0;
					names[i] = "";
					PixelRenderer.lineBufB[i] = 0;
					client.levelTable[i] = 0;
					ValueReader.ranks[i] = 1;
				}
			}

			// Second section. Each entry gets single values in the parallel arrays below plus a
			// row of 12 values in TexturedSpanB.textureAlpha.
			GlyphTables.sizeTotal = ValueReader.readValue(true);
			BufferPool.scratchInts = new int[GlyphTables.sizeTotal];
			MenuList.tempBuffer = new int[GlyphTables.sizeTotal];
			ThreadUtil.tempBuf = new int[GlyphTables.sizeTotal];
			TexturedSpanB.textureAlpha = new int[GlyphTables.sizeTotal][12];
			ArrayUtil.checkpoints = new int[GlyphTables.sizeTotal];
			PacketStream.valueTable = new int[GlyphTables.sizeTotal];
			BufferUtil.tableD = new int[GlyphTables.sizeTotal];
			ColorModelHolder.lengths = new int[GlyphTables.sizeTotal];
			ImageStreamSource.intBuffer = new int[GlyphTables.sizeTotal];
			Decompressor.offsets = new int[GlyphTables.sizeTotal];
			BitBuffer.labels = new String[GlyphTables.sizeTotal];
			TexturedSpanC.bases = new int[GlyphTables.sizeTotal];
			ArrayUtil.extra = new int[GlyphTables.sizeTotal];
			SceneRasterizer.scanBuffer = new int[GlyphTables.sizeTotal];
			BufferPool.names = new String[GlyphTables.sizeTotal];
			NetConfig.advances = new int[GlyphTables.sizeTotal];
			StateHolder.names = new String[GlyphTables.sizeTotal];
			BufferedFile.xs = new int[GlyphTables.sizeTotal];
			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				BufferPool.names[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				StateHolder.names[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				ThreadUtil.tempBuf[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				BufferedFile.xs[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				BufferPool.scratchInts[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				MenuList.tempBuffer[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				BufferUtil.tableD[i] = Span.incCursor(xor(flags, -14566));
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				// Each entry reads exactly 12 values in sequence, one per column of its row.
				for (int k = 0; k < 12 || (k == 0 && controlFlag != 0); k++)
				{
					TexturedSpanB.textureAlpha[i][k] = Span.incCursor(14894);
					// 255 marks an empty slot
					if (TexturedSpanB.textureAlpha[i][k] == 255)
					{
						TexturedSpanB.textureAlpha[i][k] = -1;
					}
				}
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				NetConfig.advances[i] = client.readValue(116);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				ImageStreamSource.intBuffer[i] = client.readValue(xor(flags, -698));
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				ArrayUtil.extra[i] = client.readValue(116);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanC.bases[i] = client.readValue(126);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				ColorModelHolder.lengths[i] = ValueReader.readValue(true);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				Decompressor.offsets[i] = ValueReader.readValue(true);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				ArrayUtil.checkpoints[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				PacketStream.valueTable[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				SceneRasterizer.scanBuffer[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < GlyphTables.sizeTotal || (i == 0 && controlFlag != 0); i++)
			{
				BitBuffer.labels[i] = NetConfig.readString(xor(flags, -707));
			}

			// Third section: two string tables only, both sized by BufferUtil.counter.
			BufferUtil.counter = ValueReader.readValue(true);
			BufferUtil.names = new String[BufferUtil.counter];
			TexturedSpanC.texNames = new String[BufferUtil.counter];
			for (int i = 0; i < BufferUtil.counter || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanC.texNames[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < BufferUtil.counter || (i == 0 && controlFlag != 0); i++)
			{
				BufferUtil.names[i] = NetConfig.readString(9);
			}

			// Fourth section, sized by Model.vertexCount. It fills six parallel tables, the last
			// of them this class's flagTable.
			Model.vertexCount = ValueReader.readValue(true);
			GameFrame.tableC = new int[Model.vertexCount];
			flagTable = new int[Model.vertexCount];
			PacketStream.keyTable = new int[Model.vertexCount];
			FileIndex.stringTable = new String[Model.vertexCount];
			TexturedSpanA.spanSizes = new int[Model.vertexCount];
			Decompressor.ids = new int[Model.vertexCount];
			for (int i = 0; i < Model.vertexCount || (i == 0 && controlFlag != 0); i++)
			{
				FileIndex.stringTable[i] = NetConfig.readString(flags + 725);
			}

			for (int i = 0; i < Model.vertexCount || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanA.spanSizes[i] = client.readValue(flags + 841);
			}

			for (int i = 0; i < Model.vertexCount || (i == 0 && controlFlag != 0); i++)
			{
				Decompressor.ids[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < Model.vertexCount || (i == 0 && controlFlag != 0); i++)
			{
				GameFrame.tableC[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < Model.vertexCount || (i == 0 && controlFlag != 0); i++)
			{
				PacketStream.keyTable[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < Model.vertexCount || (i == 0 && controlFlag != 0); i++)
			{
				flagTable[i] = Span.incCursor(xor(flags, -14566));
			}

			// Fifth section. One value read per entry is not stored directly; it is looked up by
			// name through ByteDecoder.indexOfName, and that result goes into
			// Surface.modelIndices.
			Span.objectCount = ValueReader.readValue(true);
			AudioDevice.names = new String[Span.objectCount];
			ImageStreamSource.stringCache = new String[Span.objectCount];
			Surface.modelIndices = new int[Span.objectCount];
			BufferUtil.objectTypes = new int[Span.objectCount];
			TextTable.texts = new String[Span.objectCount];
			ColorModelHolder.labels = new String[Span.objectCount];
			ByteDecoder.objectHeights = new int[Span.objectCount];
			Decompressor.sizes = new int[Span.objectCount];
			HuffmanCodec.objectWidths = new int[Span.objectCount];
			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				AudioDevice.names[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				TextTable.texts[i] = NetConfig.readString(xor(flags, -707));
			}

			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				ImageStreamSource.stringCache[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				ColorModelHolder.labels[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				Surface.modelIndices[i] = ByteDecoder.indexOfName(NetConfig.readString(9), -120);
			}

			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				ByteDecoder.objectHeights[i] = Span.incCursor(xor(flags, -14566));
			}

			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				HuffmanCodec.objectWidths[i] = Span.incCursor(xor(flags, -14566));
			}

			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				BufferUtil.objectTypes[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < Span.objectCount || (i == 0 && controlFlag != 0); i++)
			{
				Decompressor.sizes[i] = Span.incCursor(14894);
			}

			// Sixth section, sized by Decompressor.wallCount, with four string tables followed by
			// five numeric tables.
			Decompressor.wallCount = ValueReader.readValue(true);
			Mixer2.wallBlocking = new int[Decompressor.wallCount];
			UiText.hintTexts = new String[Decompressor.wallCount];
			BufferUtil.wallModes = new int[Decompressor.wallCount];
			TexturedSpanC.labels = new String[Decompressor.wallCount];
			Mixer2.titles = new String[Decompressor.wallCount];
			WallDefs.heights = new int[Decompressor.wallCount];
			GameFrame.wallBackFills = new int[Decompressor.wallCount];
			Model.labels = new String[Decompressor.wallCount];
			TextFormat.wallFrontFills = new int[Decompressor.wallCount];
			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				Model.labels[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				Mixer2.titles[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanC.labels[i] = NetConfig.readString(xor(flags, -707));
			}

			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				UiText.hintTexts[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				WallDefs.heights[i] = ValueReader.readValue(true);
			}

			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				TextFormat.wallFrontFills[i] = client.readValue(126);
			}

			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				GameFrame.wallBackFills[i] = client.readValue(116);
			}

			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				Mixer2.wallBlocking[i] = Span.incCursor(xor(flags, -14566));
			}

			for (int i = 0; i < Decompressor.wallCount || (i == 0 && controlFlag != 0); i++)
			{
				BufferUtil.wallModes[i] = Span.incCursor(14894);
			}

			// Seventh section: two numeric tables sized by GameFrame.roofCount.
			GameFrame.roofCount = ValueReader.readValue(true);
			GameSurface.roofTextures = new int[GameFrame.roofCount];
			WorldMap.roofHeights = new int[GameFrame.roofCount];
			for (int i = 0; i < GameFrame.roofCount || (i == 0 && controlFlag != 0); i++)
			{
				WorldMap.roofHeights[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < GameFrame.roofCount || (i == 0 && controlFlag != 0); i++)
			{
				GameSurface.roofTextures[i] = Span.incCursor(14894);
			}

			// Eighth section: three numeric tables sized by TextFormat.decorationCount.
			TextFormat.decorationCount = ValueReader.readValue(true);
			TexturedSpanA.decorationSolid = new int[TextFormat.decorationCount];
			PixelRenderer.decorationTypes = new int[TextFormat.decorationCount];
			TexturedSpanD.decorationColours = new int[TextFormat.decorationCount];
			for (int i = 0; i < TextFormat.decorationCount || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanD.decorationColours[i] = client.readValue(118);
			}

			for (int i = 0; i < TextFormat.decorationCount || (i == 0 && controlFlag != 0); i++)
			{
				PixelRenderer.decorationTypes[i] = Span.incCursor(flags + 15610);
			}

			for (int i = 0; i < TextFormat.decorationCount || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanA.decorationSolid[i] = Span.incCursor(14894);
			}

			// This count is read and stored but sizes nothing here; it must still be read at this
			// point so that the row count below comes from the right place in the data.
			WorldMap.extraCount = ValueReader.readValue(true);
			HuffmanCodec.rowCount = ValueReader.readValue(true);
			LinkedNode.matrixPool = new int[HuffmanCodec.rowCount][];
			Mixer2.pans = new int[HuffmanCodec.rowCount];
			NetConfig.stride = new int[HuffmanCodec.rowCount];
			TexturedSpanC.cNames = new String[HuffmanCodec.rowCount];
			Span.labels = new String[HuffmanCodec.rowCount];
			TexturedSpanD.srcPixels = new int[HuffmanCodec.rowCount];
			PacketBuffer.intTables = new int[HuffmanCodec.rowCount][];
			for (int i = 0; i < HuffmanCodec.rowCount || (i == 0 && controlFlag != 0); i++)
			{
				Span.labels[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < HuffmanCodec.rowCount || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanC.cNames[i] = NetConfig.readString(flags + 725);
			}

			for (int i = 0; i < HuffmanCodec.rowCount || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanD.srcPixels[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < HuffmanCodec.rowCount || (i == 0 && controlFlag != 0); i++)
			{
				NetConfig.stride[i] = Span.incCursor(flags + 15610);
			}

			for (int i = 0; i < HuffmanCodec.rowCount || (i == 0 && controlFlag != 0); i++)
			{
				Mixer2.pans[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < HuffmanCodec.rowCount || (i == 0 && controlFlag != 0); i++)
			{
				// Rows in PacketBuffer.intTables vary in length. Each row reads its own length
				// first, then that many values, so a length of 3 consumes one length value and
				// three entries.
				int length = Span.incCursor(14894);
				PacketBuffer.intTables[i] = new int[length];
				for (int k = 0; k < length || (k == 0 && controlFlag != 0); k++)
				{
					PacketBuffer.intTables[i][k] = ValueReader.readValue(true);
				}
			}

			for (int i = 0; i < HuffmanCodec.rowCount || (i == 0 && controlFlag != 0); i++)
			{
				// Same length-then-values layout as the loop above, with the entries read through
				// Span.incCursor instead of ValueReader.
				int length = Span.incCursor(14894);
				LinkedNode.matrixPool[i] = new int[length];
				for (int k = 0; k < length || (k == 0 && controlFlag != 0); k++)
				{
					LinkedNode.matrixPool[i][k] = Span.incCursor(xor(flags, -14566));
				}
			}

			// Only a flags value of exactly -716 keeps the prompts table; any other value clears
			// it before the last section is read.
			if (flags != -716)
			{
				prompts = null;
			}
			PacketBuffer.tableCount = ValueReader.readValue(true);
			UiText.tableA = new int[PacketBuffer.tableCount];
			UiText.errorTexts = new String[PacketBuffer.tableCount];
			PacketStream.pendingLabels = new String[PacketBuffer.tableCount];
			TexturedSpanB.bits = new int[PacketBuffer.tableCount];
			for (int i = 0; i < PacketBuffer.tableCount || (i == 0 && controlFlag != 0); i++)
			{
				PacketStream.pendingLabels[i] = NetConfig.readString(flags + 725);
			}

			for (int i = 0; i < PacketBuffer.tableCount || (i == 0 && controlFlag != 0); i++)
			{
				UiText.errorTexts[i] = NetConfig.readString(9);
			}

			for (int i = 0; i < PacketBuffer.tableCount || (i == 0 && controlFlag != 0); i++)
			{
				UiText.tableA[i] = Span.incCursor(14894);
			}

			for (int i = 0; i < PacketBuffer.tableCount || (i == 0 && controlFlag != 0); i++)
			{
				TexturedSpanB.bits[i] = Span.incCursor(14894);
			}

			// Clearing both decoded buffers is the last step of a successful load. If a
			// RuntimeException escapes earlier, they keep their decoded data, because the catch
			// only wraps and rethrows.
			WorldMap.scratch = null;
			HuffmanCodec.pendingBuffer = null;
		}
		catch (RuntimeException x)
		{
			throw PacketBuffer.wrapException(x, new StringBuffer("c.E(").append(definitionData != null ? "{...}" : "null").append(',')
					.append(members).append(',').append(flags).append(')').toString());
		}

		// Runs after the try block, so it is reached only when the load did not throw. It raises
		// client.controlFlag, which turns on the forced first pass for later calls of every method
		// here that reads the flag.
		if (GameApplet.pending != 0)
		{
			controlFlag++;
			client.controlFlag = controlFlag;
		}
	}

	// Keeps letters and digits, turns other characters into '_' and pads past the end of the name with spaces.
	static final String sanitizeName(int end, String name, int start)
	{
		// Example with controlFlag zero: sanitizeName(5, "Ab-1", 0) returns "Ab_1 ", with a space
		// for index 4 because the name has only four characters.
		int controlFlag = client.controlFlag;
		try
		{
			decodeCount++;
			String result = "";
			for (int i = start; i < end || (i == start && controlFlag != 0); i++)
			{
				character:
				{
					// ~i > ~name.length() is the same test as i < name.length(); an index at or
					// past the end falls through to the space below.
					if (~i > ~name.length())
					{
						char c = name.charAt(i);
						// ~c <= -98 and ~c >= -123 mean c lies from 'a' to 'z', so lowercase
						// letters are copied unchanged.
						if (~c <= -98 && ~c >= -123)
						{
							result = (new StringBuffer(String.valueOf(result))).append(c).toString();
							if (controlFlag == 0)
							{
								break character;
							}
						}
						// ~c > -66 means c is below 'A', so this branch takes every character that
						// is not an uppercase letter; uppercase letters skip it and are copied
						// below.
						if (~c > -66 || c > 'Z')
						{
							// ~c > -49 means c is below '0'. Anything outside '0' to '9' at this
							// point, such as '-', becomes '_', and digits fall through to be
							// copied.
							if (~c > -49 || c > '9')
							{
								result = (new StringBuffer(String.valueOf(result))).append('_').toString();
								if (controlFlag == 0)
								{
									break character;
								}
							}
							result = (new StringBuffer(String.valueOf(result))).append(c).toString();
							if (controlFlag == 0)
							{
								break character;
							}
						}
						// When controlFlag is zero, only uppercase letters reach this line. When
						// it is nonzero, the breaks are skipped, so control falls through and one
						// character can append several times.
						result = (new StringBuffer(String.valueOf(result))).append(c).toString();
						if (controlFlag == 0)
						{
							break character;
						}
					}
					// Reached for indexes past the end of name. When controlFlag is nonzero, it is
					// also reached after the appends above.
					result = (new StringBuffer(String.valueOf(result))).append(" ").toString();
				}
			}

			return result;
		}
		catch (RuntimeException x)
		{
			throw PacketBuffer.wrapException(x, new StringBuffer("c.C(").append(end).append(',').append(name != null ? "{...}" : "null")
					.append(',').append(start).append(')').toString());
		}
	}

	/**
	 * Returns null, without changing text, whenever probability is above -120. Otherwise every
	 * occurrence of find is replaced, and a text without find is returned unchanged.
	 */
	static final String replaceAll(String find, String replacement, byte probability, String text)
	{
		try
		{
			replaceCount++;
			int index = text.indexOf(find);
			if (probability > -120)
			{
				return null;
			}
			// ~index != 0 holds while index is not -1. The next search starts just past the
			// inserted replacement, so replacement text is never matched again. With find "a",
			// replacement "bb" and text "aXa", the matches are at 0 and 3, and the result is
			// "bbXbb".
			for (; ~index != 0; index = text.indexOf(find, index + replacement.length()))
			{
				text = (new StringBuffer(String.valueOf(text.substring(0, index)))).append(replacement).append(text.substring(index + find.length())).toString();
			}

			return text;
		}
		catch (RuntimeException x)
		{
			// Unlike the other helpers, this rethrows the exception without adding a call
			// description.
			throw x;
		}
	}

	SoundThread()
	{
		running = false;
		// Exactly two slots, both initially null, so run skips them until devices are stored.
		slots = new AudioDevice[2];
		stopped = false;
	}

	static
	{
		// Gives prompts its initial two lines; loadDefinitions may later clear it depending on its
		// flags argument.
		sentinel = 222;
		prompts = (new String[] { "Please enter the number of items to withdraw", "and press enter" });
	}
}
