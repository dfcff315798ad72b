/*
 * Holds the current level's tile grid and draws the part under the camera. The constructor and
 * loadMap parse the same map layout: a tile-size byte, width and height ints built by
 * BigEndianInts.makeInt, screen width and height bytes, then one byte per tile, row by row. Both
 * record which of the 96 tile ids occur, but only loadMap loads the images for them, so drawTiles
 * needs loadMap first. Camera positions are in sixteenths of a pixel and are clamped to the map,
 * and map size, tile size and the camera are static and shared.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{


   private BigEndianInts decoder = new BigEndianInts();
   static Camera camera = new Camera();
   ScriptStack renderer = new ScriptStack();
   private int rowIndex;
   private int colIndex;
   private int tileId;
   private int offsetX;
   private int offsetY;
   private int tileCol;
   private int tileRow;
   private static int cameraTileX;
   private static int cameraTileY;
   private byte[] byteBuffer = new byte[1];
   static int mapWidth;
   static int mapHeight;
   static int tileSize = 32;
   int scrollMinX = 0;
   int scrollMinY = 0;
   static int pixelWidth;
   static int pixelHeight;
   private int extraCol = 0;
   private int extraRow = 0;
   /**
    * Indexed by tile id 0 to 95; an entry is filled only for ids the current map uses.
    */
   private Image[] tileImages = new Image[96];
   private byte[] tileUsed = new byte[96];
   /**
    * One byte per tile id from /tiles/info.tci; a missing file leaves every entry 0.
    */
   byte[] tileInfo = new byte[96];
   /**
    * Indexed tiles[row][col]; drawTiles also rewrites ids 8 and 9 in place.
    */
   byte[][] tiles;
   static int scratchA;
   static int scratchB;

   public TileMap()
   {
      InputStream stream;

      GameConfig.camera = this;

      try
      {
         stream = this.getClass().getResourceAsStream("/tiles/info.tci");
         stream.read(this.tileInfo, 0, 96);
         stream.close();
      }
      catch (Exception e1)
      {
      }

      this.renderer.reset();

      int index;
      for(index = 0; index < 96; ++index)
      {
         this.tileUsed[index] = 0;
      }

      try
      {
         stream = this.getClass().getResourceAsStream("/maps/level0" + ".map");
         stream.read(this.byteBuffer, 0, 1);
         tileSize = this.byteBuffer[0];
         int byte0 = stream.read();
         int byte1 = stream.read();
         int byte2 = stream.read();
         int byte3 = stream.read();
         mapWidth = BigEndianInts.makeInt(byte0, byte1, byte2, byte3);
         byte0 = stream.read();
         byte1 = stream.read();
         byte2 = stream.read();
         byte3 = stream.read();
         mapHeight = BigEndianInts.makeInt(byte0, byte1, byte2, byte3);
         stream.read(this.byteBuffer, 0, 1);
         pixelWidth = this.byteBuffer[0];
         stream.read(this.byteBuffer, 0, 1);
         pixelHeight = this.byteBuffer[0];
         GameConfig.screenWidth = pixelWidth;
         GameConfig.screenHeight = pixelHeight;

         // The size bytes are signed, so values 128 to 255 read negative and 256 is added back: a
         // stored 240 reads as -16 and becomes 240.
         if (GameConfig.screenWidth < 0)
         {
            pixelWidth += 256;
            GameConfig.screenWidth += 256;
         }

         if (GameConfig.screenHeight < 0)
         {
            pixelHeight += 256;
            GameConfig.screenHeight += 256;
         }

         this.tiles = new byte[mapHeight][mapWidth];


         for(index = 0; index < mapHeight; ++index)
         {
            stream.read(this.tiles[index], 0, mapWidth);
         }

         stream.close();
         this.extraCol = 0;
         this.extraRow = 0;
         // One extra column or row is drawn when the map exceeds the whole tiles on screen,
         // covering the partly visible tile while scrolled: a 240-pixel screen with 32-pixel tiles
         // shows 7 whole columns, so a 20-column map draws 8.
         if (mapWidth > pixelWidth / tileSize)
         {
            this.extraCol = 1;
         }

         if (mapHeight > pixelHeight / tileSize)
         {
            this.extraRow = 1;
         }

         // Shift binds more loosely than subtraction, so the whole pixel limit is scaled by 16:
         // 20*32-240-32 = 368 becomes 5888, the same upper bound clampCamera uses, in camera
         // units.
         this.scrollMinX = tileSize * mapWidth - pixelWidth - tileSize << 4;
         this.scrollMinY = tileSize * mapHeight - pixelHeight - tileSize << 4;

         for(index = 0; index < mapHeight; ++index)
            for(int m = 0; m < mapWidth; ++m)
            {
               // Each tile byte is used directly as an index into the in-use marks.
               this.tileUsed[this.tiles[index][m]] = 1;
            }

      }
      catch (Exception e)
      {
      }
   }
   /**
    * Clears the configured screen area to black; the map is not touched.
    */
   public static void drawBackground(Graphics g)
   {
      g.setColor(0);
      g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
   }

   public final void loadMap(String level)
   {
      // Clears the marks so that images for ids used only by the previous map are dropped.
      for(rowIndex = 0; rowIndex < 96; ++rowIndex)
      {
         tileUsed[rowIndex] = 0;
      }

      try
      {
         InputStream stream = this.getClass().getResourceAsStream("/maps/" + level);
         stream.read(byteBuffer, 0, 1);
         tileSize = byteBuffer[0];
         int b1 = stream.read();
         int b2 = stream.read();
         int b3 = stream.read();
         int b4 = stream.read();
         mapWidth = BigEndianInts.makeInt(b1, b2, b3, b4);
         b1 = stream.read();
         b2 = stream.read();
         b3 = stream.read();
         b4 = stream.read();
         mapHeight = BigEndianInts.makeInt(b1, b2, b3, b4);
         stream.read(byteBuffer, 0, 1);
         pixelWidth = byteBuffer[0];
         stream.read(byteBuffer, 0, 1);
         pixelHeight = byteBuffer[0];
         GameConfig.screenWidth = pixelWidth;
         GameConfig.screenHeight = pixelHeight;

         if (GameConfig.screenWidth < 0)
         {
            pixelWidth += 256;
            GameConfig.screenWidth += 256;
         }

         if (GameConfig.screenHeight < 0)
         {
            pixelHeight += 256;
            GameConfig.screenHeight += 256;
         }

         tiles = new byte[mapHeight][mapWidth];

         for(rowIndex = 0; rowIndex < mapHeight; ++rowIndex)
         {
            stream.read(tiles[rowIndex], 0, mapWidth);
         }

         stream.close();
         extraCol = 0;
         extraRow = 0;

         if (mapWidth > pixelWidth / tileSize)
         {
            extraCol = 1;
         }

         if (mapHeight > pixelHeight / tileSize)
         {
            extraRow = 1;
         }

         scrollMinX = (mapWidth - 1) * tileSize - pixelWidth << 4;
         scrollMinY = (mapHeight - 1) * tileSize - pixelHeight << 4;

         for(rowIndex = 0; rowIndex < mapHeight; ++rowIndex)
         {
            for(colIndex = 0; colIndex < mapWidth; ++colIndex)
            {
               tileUsed[tiles[rowIndex][colIndex]] = 1;
            }
         }

      }
      catch (Exception ee)
      {
      }

      // Images load after parsing even if parsing failed, using whatever marks were set by then.
      loadTileImages();

      renderer.reset();
   }

   private void loadTileImages()
   {
      try
      {
         for(rowIndex = 0; rowIndex < 96; ++rowIndex)
         {
            if (tileUsed[rowIndex] == 1)
            {
               // Images are named by id, so id 12 loads /tiles/til12.png; an IOException ends the
               // whole loop, leaving later ids as they were.
               tileImages[rowIndex] = Image.createImage("/tiles/til" + rowIndex + ".png");
            }
            else
            {
               tileImages[rowIndex] = null;
            }
         }

         // Lets images set to null be reclaimed.
         System.gc();
      }
      catch (IOException e)
      {
      }
   }

   public static void clampCamera()
   {
      // Dividing by 16 drops the fraction: a position of 100 becomes 6 pixels and is written back
      // as 96.
      cameraTileX = camera.position[0] / 16;
      cameraTileY = camera.position[1] / 16;

      // The upper bound is applied before the lower one, so on a map smaller than the screen the
      // negative bound is overridden by 0 and the view pins to the top-left.
      if (cameraTileX > (mapWidth - 1) * tileSize - pixelWidth)
      {
         cameraTileX = (mapWidth - 1) * tileSize - pixelWidth;
      }

      if (cameraTileY > (mapHeight - 1) * tileSize - pixelHeight)
      {
         cameraTileY = (mapHeight - 1) * tileSize - pixelHeight;
      }

      if (cameraTileX < 0)
      {
         cameraTileX = 0;
      }

      if (cameraTileY < 0)
      {
         cameraTileY = 0;
      }

      camera.position[0] = cameraTileX << 4;
      camera.position[1] = cameraTileY << 4;
   }


   public final void drawTiles(Graphics g)
   {
      // Same clamp as clampCamera, but the result is not written back to the camera.
      cameraTileX = camera.position[0] / 16;
      cameraTileY = camera.position[1] / 16;

      if (cameraTileX > (mapWidth - 1) * tileSize - pixelWidth)
      {
         cameraTileX = (mapWidth - 1) * tileSize - pixelWidth;
      }

      if (cameraTileY > (mapHeight - 1) * tileSize - pixelHeight)
      {
         cameraTileY = (mapHeight - 1) * tileSize - pixelHeight;
      }

      if (cameraTileX < 0)
      {
         cameraTileX = 0;
      }

      if (cameraTileY < 0)
      {
         cameraTileY = 0;
      }

      // Splits the pixel position into the first tile and the offset inside it: x 100 with
      // 32-pixel tiles gives column 3 and offset 4, so column 0 is drawn at x -4.
      offsetX = cameraTileX % tileSize;
      offsetY = cameraTileY % tileSize;
      tileCol = cameraTileX / tileSize;
      tileRow = cameraTileY / tileSize;

      // Rows and columns run from the last visible one back to the first; the count is the whole
      // tiles on screen plus the extra row or column.
      for(rowIndex = pixelHeight / tileSize + extraRow - 1; rowIndex >= 0; --rowIndex)
      {
         for (colIndex = pixelWidth / tileSize + extraCol - 1; colIndex >= 0; --colIndex)
         {
            tileId = tiles[tileRow + rowIndex][tileCol + colIndex];

            // Tiles 8 and 9 swap on every draw to animate
            if (tileId == 9)
            {
               tiles[tileRow + rowIndex][tileCol + colIndex] = 8;
            }
            else if (tileId == 8)
            {
               tiles[tileRow + rowIndex][tileCol + colIndex] = 9;
            }

            // The image drawn is the id read before the swap, so such a cell alternates between
            // the two images on successive draws; anchor 20 is TOP|LEFT.
            g.drawImage(tileImages[tileId],
                    colIndex * tileSize - offsetX,
                    rowIndex * tileSize - offsetY, 20);
         }
      }
   }
}
