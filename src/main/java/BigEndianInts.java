/**
 * Assembles four bytes into one int, most significant first. Each value is mapped from -128..127
 * to 0..255 by adding 256 when negative, then shifted by 24, 16, 8 and 0 bits and summed; for
 * example 0x01, 0xFF, 0x00, 0x80 give 0x01FF0080. readInt reads four consecutive array elements
 * from an offset and keeps the parts in fields, while makeInt takes the four values directly.
 */
final class BigEndianInts
{
  private int part0;

  private int part1;

  private int part2;

  private int part3;

  public final int readInt(byte[] paramArrayOfByte, int paramInt)
  {
    this.part0 = paramArrayOfByte[paramInt];
    this.part1 = paramArrayOfByte[(paramInt + 1)];
    this.part2 = paramArrayOfByte[(paramInt + 2)];
    this.part3 = paramArrayOfByte[(paramInt + 3)];

    if (this.part0 < 0) {
      this.part0 += 256;
    }
    if (this.part1 < 0) {
      this.part1 += 256;
    }
    if (this.part2 < 0) {
      this.part2 += 256;
    }
    if (this.part3 < 0) {
      this.part3 += 256;
    }

    this.part0 <<= 24;
    this.part1 <<= 16;
    this.part2 <<= 8;

    return this.part0 + this.part1 + this.part2 + this.part3;
  }

  public static int makeInt(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (paramInt1 < 0) {
      paramInt1 += 256;
    }
    if (paramInt2 < 0) {
      paramInt2 += 256;
    }
    if (paramInt3 < 0) {
      paramInt3 += 256;
    }
    if (paramInt4 < 0) {
      paramInt4 += 256;
    }

    paramInt1 <<= 24;
    paramInt2 <<= 16;
    paramInt3 <<= 8;

    return paramInt1 + paramInt2 + paramInt3 + paramInt4;
  }
}
