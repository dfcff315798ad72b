/**
 * Mutable holder of per-packet byte fields, including a two-byte offset array.
 */
final class PacketHeader {

	byte event;
	byte count;
	byte flags;
	byte[] offset = new byte[2];
	byte drawOffset;
	byte spawnType;
	byte targetDef;
	byte spawnParam;

}
