/**
 * Holds one object definition decoded from a fixed-size record by SpriteManager.loadObjects:
 * gridHeight-long animation and turn tables, gridWidth trigger headers, up to three hitboxes
 * switched on by active, and the team, value and flags used in collisions. The constructor
 * allocates every trigger so the loader can fill their fields in place.
 */
final class ObjectSet {
	byte typeId;
	byte frameSetIndex;

	byte[] animKinds = new byte[GameConfig.gridHeight];
	byte[] animStart = new byte[GameConfig.gridHeight];
	byte[] animEnd = new byte[GameConfig.gridHeight];
	byte[] animDelay = new byte[GameConfig.gridHeight];
	byte[] turnBase = new byte[GameConfig.gridHeight];
	byte[] turnScale = new byte[GameConfig.gridHeight];

	PacketHeader[] triggers = new PacketHeader[GameConfig.gridWidth];
	byte rows;
	byte cols;
	byte team;
	byte shape;
	byte[] active = new byte[3];

	// Hitbox offsets and half sizes, one pair per box
	byte[][] pointA = new byte[3][2];
	byte[][] pointB = new byte[3][2];

	byte value;
	byte cost;
	byte exists;
	byte flags;
	byte attachFlag;
	byte respawnMode;

	public ObjectSet() {
		for (int i = 0; i < GameConfig.gridWidth; i++) {
			triggers[i] = new PacketHeader();
		}
	}
}
