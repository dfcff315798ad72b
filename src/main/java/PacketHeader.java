final class PacketHeader {

	byte typeCode;
	byte lengthCode;
	byte flagsA;
	byte[] buffer = new byte[2];
	byte flagsB;
	byte stateCode;
	byte mode;
	byte status;

}
