final class ObjectSet {
	byte kind;
	byte variant;

	byte[] frameX = new byte[GameConfig.gridHeight];
	byte[] frameY = new byte[GameConfig.gridHeight];
	byte[] frameW = new byte[GameConfig.gridHeight];
	byte[] frameH = new byte[GameConfig.gridHeight];
	byte[] sourceX = new byte[GameConfig.gridHeight];
	byte[] sourceY = new byte[GameConfig.gridHeight];

	PacketHeader[] cells = new PacketHeader[GameConfig.gridWidth];
	byte rows;
	byte cols;
	byte team;
	byte unitWidth;
	byte[] active = new byte[3];

	// Hitbox offsets and half sizes, one pair per box
	byte[][] pointA = new byte[3][2];
	byte[][] pointB = new byte[3][2];

	byte value;
	byte cost;
	byte exists;
	byte flags;

	public ObjectSet() {
		for (int i = 0; i < GameConfig.gridWidth; i++) {
			cells[i] = new PacketHeader();
		}
	}
}
