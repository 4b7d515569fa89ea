/*
 * Loads blocks of bytecode from a stream and runs the selected block a slice at a time, with all
 * state held in static fields. A block is made current by selectBlock, and each call to execute
 * runs its instructions until a wait, a yield or the block's end. Opcodes 0 to 7 handle waiting,
 * registers, comparisons and if/while jumps, and any other opcode goes to the scene's
 * handleCommand with this runner, which reads its operands through readU8, readU16 and readU32.
 * Those readers advance dataPos, so operands must be read in the order they were stored.
 */
package unnamed;

import java.io.DataInputStream;

final class ScriptRunner
{
	private static int symbolCount = 41;
	private static LevelScene raceScene;
	private static GameScene menuScene;
	// 0 = running, 1 = stopped, 2 = waiting
	private static int mode = 1;
	// byte length of each opcode, including the opcode byte itself
	private static int[] codeLengths;
	/**
	 * For each block, the byte position at which each instruction starts, indexed by instruction
	 * number.
	 */
	private static short[][] blockOffsets;
	private static byte[][] blockData;
	private static int currentBlock;
	private static int currentOffset;
	private static int dataPos = 1;
	/**
	 * Six registers; comparisons write 1 or 0 into one of them, and if and while test it against
	 * zero.
	 */
	private static int[] registers = new int[6];
	private static int waitTicks = 0;

	ScriptRunner(LevelScene levelScene, GameScene gameScene)
	{
		raceScene = levelScene;
		menuScene = gameScene;
	}

	public static final void load(DataInputStream stream) {
		try {
			byte blockCount;
			// Each block starts with one int per opcode, giving how many times it occurs;
			// multiplying by codeLengths gives the block's byte size before any code is read.
			blockData = new byte[blockCount = stream.readByte()][];
			blockOffsets = new short[blockCount][];
			for (int i = 0; i < blockCount; i++) {
				int instrCount = 0;
				int byteCount = 0;
				for (int blockType = 0; blockType <= symbolCount; blockType++) {
					int instrTypeCount;
					instrCount += (instrTypeCount = stream.readInt());
					byteCount += codeLengths[blockType] * instrTypeCount;
				}
				blockOffsets[i] = new short[instrCount];
				blockData[i] = new byte[byteCount];
				int instr = 0;
				// Reads one opcode and then codeLengths[opcode] - 1 operand bytes, recording where
				// each instruction starts, until the precomputed byte size is filled.
				for (short pos = 0; pos < byteCount; instr++) {
					byte opcode = stream.readByte();
					blockOffsets[i][instr] = pos;
					blockData[i][pos++] = opcode;
					int argCount = codeLengths[opcode] - 1;
					for (int arg = 0; arg < argCount; arg++) {
						blockData[i][pos++] = stream.readByte();
					}
				}
			}
			stream.close();
		}
		catch (Exception e)
		{
			// A read error is printed, and blocks read before it stay loaded.
			e.printStackTrace();
		}
	}

	/**
	 * Starts the block at its first instruction; the next execute call runs it.
	 */
	static void selectBlock(int blockIdx)
	{
		mode = 0;
		currentBlock = blockIdx;
		currentOffset = 0;
		dataPos = 0;
	}

	static void reset() {
		mode = 1;
		currentOffset = -1;
	}

	public static int readU8() {
		// Operands are big-endian and unsigned per byte.
		return blockData[currentBlock][dataPos++] & 0xFF;
	}

	public static int readU16() {
		return ((blockData[currentBlock][dataPos++] & 0xFF) << 8) + (blockData[currentBlock][dataPos++] & 0xFF);
	}

	public static int readU32() {
		return ((blockData[currentBlock][dataPos++] & 0xFF) << 24) + ((blockData[currentBlock][dataPos++] & 0xFF) << 16) + ((blockData[currentBlock][dataPos++] & 0xFF) << 8) + (blockData[currentBlock][dataPos++] & 0xFF);
	}

	private static int peekOpcode() {
		byte opcode = -1;
		if (currentOffset != -1) {
			short pos = blockOffsets[currentBlock][currentOffset];
			opcode = blockData[currentBlock][pos];
			// Places dataPos on the first operand byte, so readers get operands in stored order.
			dataPos = (pos + 1);
		}
		return opcode;
	}

	private static void advance() {
		if (++currentOffset < blockOffsets[currentBlock].length) {
			dataPos = (blockOffsets[currentBlock][currentOffset] + 1);
		} else {
			// Past the last instruction, the next peekOpcode returns -1 and execute stops the
			// script.
			currentOffset = -1;
			dataPos = 1;
		}
	}

	public static void setRegister(int reg, int val) {
		// Indices 6 and higher are ignored.
		if (reg < 6) {
			registers[reg] = val;
		}
	}

	final void execute(int elapsed, LevelScene levelScene)
	{
		if ((currentBlock == -1) || (mode == 1)) {
			return;
		}
		if (mode == 2) {
			// The wait ends only once the count drops below zero: with 100 ticks and 40 per call,
			// the counter goes to 60, 20 and then -20, and running resumes on the next call.
			if ((waitTicks -= elapsed) < 0) {
				mode = 0;
				waitTicks = 0;
			}
			return;
		}
		boolean endReached = false;
		int blockLen;
		if (currentOffset > (blockLen = blockOffsets[currentBlock].length) - 1)
		{
			mode = 1;
			currentOffset = -1;

			raceScene.handleKeyEvent();
			return;
		}

		while (currentOffset < blockLen) {
			boolean skipAdvance = false;
			int opcode;
			// Handlers read their operands right after peekOpcode, before advance moves to the
			// next instruction.
			switch ((opcode = peekOpcode())) {
			case -1:
				mode = 1;
				endReached = true;
				currentOffset = -1;
				break;
			case 0:
				// Opcode 0 waits for the following 32-bit tick count; opcode 1 ends only this
				// call's run.
				mode = 2;
				waitTicks = readU32();
				endReached = true;
				break;
			case 1:
				endReached = true;
				break;
			case 7:
				int target = readU8();
				int value = readU32();
				registers[target] = value;
				break;
			case 2:
				int left = readU8();
				int comparison = readU8();
				int right = readU8();
				int result = readU8();
				switch (comparison) {
				case 0:
					registers[result] = (registers[left] == registers[right] ? 1 : 0);
					break;
				case 1:
					registers[result] = (registers[left] < registers[right] ? 1 : 0);
					break;
				case 2:
					registers[result] = (registers[left] > registers[right] ? 1 : 0);
					break;
				case 3:
					registers[result] = (registers[left] <= registers[right] ? 1 : 0);
					break;
				case 4:
					registers[result] = (registers[left] >= registers[right] ? 1 : 0);
					break;
				case 5:
					registers[result] = (registers[left] != registers[right] ? 1 : 0);
				}
				break;
			case 3:
				int ifRegister = readU8();
				if (registers[ifRegister] == 0) {
					// A false condition steps forward to the next opcode 4, and the advance below
					// then moves past it.
					while (peekOpcode() != 4) {
						advance();
					}
				}
				break;
			case 4:
				break;
			case 5:
				int whileRegister = readU8();
				if (registers[whileRegister] == 0) {
					// A false loop condition steps forward to the next opcode 6 and leaves the
					// loop.
					while (peekOpcode() != 6) {
						advance();
					}
				}
				break;
			case 6:
				// jump back to the matching loop head
				while (peekOpcode() != 5) {
					currentOffset--;
					dataPos = (blockOffsets[currentBlock][currentOffset] + 1);
				}
				// Stopping on opcode 5 without advancing makes the loop test its register again.
				skipAdvance = true;
				break;
			default:
				// Other opcodes go to menuScene when no level scene is passed, or else to the
				// stored raceScene rather than the argument.
				if (levelScene == null)
					menuScene.handleCommand(opcode, this);
				else
					raceScene.handleCommand(opcode, this);
			}
			if (!skipAdvance) {
				advance();
			}
			if (endReached) break;
		}

	}

	static
	{
		codeLengths = new int[] { 5, 1, 5, 2, 1, 2, 1, 6, 2, 5, 
			2, 
			2, 
			3, 
			6, 
			9, 
			5, 
			5, 
			17, 
			5, 
			17, 
			17, 
			2, 
			1, 
			2, 
			11, 
			2, 
			9, 
			5, 
			10, 
			10, 
			6, 
			9, 
			6, 
			5, 
			7, 
			7, 
			7, 
			14, 
			9, 
			7, 
			3, 
			10 };
		// With no block selected, execute returns at once until selectBlock is called.
		currentBlock = -1;
		currentOffset = -1;
	}
}
