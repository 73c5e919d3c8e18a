import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** 场景地图层 */
public final class TileMap
{
	/** 地图类型, 为 2 时整张图片作为单个 tile */
	public byte layoutMode = 0;
	/** 场景帧数 */
	public int frameCount = 0;
	/** 场景动画模式 */
	public byte animMode = 0;

	/** tile 层图片数 */
	public short imageCount = 0;
	/** tile 层每层图片中 tile 个数 */
	public short[] tileCounts = null;
	/** tile 层原点所在的行下标 */
	public short originRow = 0;
	/** tile 层原点所在的列下标 */
	public short originCol = 0;
	/** tile 层的行数  */
	public short rowCount = 0;
	/** tile 层的列数 */
	public short colCount = 0;
	/** tile 的像素宽度 */
	public short tileWidth = 0;
	/** tile 的像素高度 */
	public short tileHeight = 0;
	/** 每格 tile 的绘制方式 */
	public byte[][] tileKinds = null;
	/** 每格的 tile 编号, 从 1 开始, 0 表示空格 */
	public short[][] tileIds = null;
	/** 由各层图片拆分得到的 tile 元素 */
	public static Image[] tileImages = null;

	/** 画地图中 tile 层动画元素 */
	public final void drawTiles(Graphics g, int posX, int posY, 
								   int firstCol, int firstRow, int rowspan, int colspan)
	{
		int i = 0, j, 
			id;
		for (; i <= rowspan; i++)
		{
			j = 0;
			for (; j <= colspan; j++)
			{
				//  不显示空格
				if ((id = tileIds[i][j] - 1) == -1)
				{
					continue;
				}

				//  按绘制方式画 tile 元素
				switch (tileKinds[i][j])
				{
				case 0:
					g.drawImage(GameMap.lightImages[id], 
							posX + (j + originCol) * tileWidth, 
							posY + (i + originRow) * tileHeight, 
							Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					DrawUtil.drawTransformed(g, GameMap.lightImages[id],  
						posX + (j + originCol) * tileWidth, 
						posY + (i + originRow) * tileHeight, 
						Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
					break;
				case 2:
					DrawUtil.drawTransformed(g, GameMap.lightImages[id],  
						posX + (j + originCol) * tileWidth, 
						posY + (i + originRow) * tileHeight, 
						Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
					break;
				case 3:
					DrawUtil.drawTransformed(g, GameMap.lightImages[id],  
						posX + (j + originCol) * tileWidth, 
						posY + (i + originRow) * tileHeight, 
						Graphics.TOP | Graphics.LEFT, Sprite.TRANS_ROT180);
					break;
				default:
					break;
				}
			}
		}
	}

	/** 设置单张 tile 层图片 */
	public final void setTileSheet(Image tiles)
	{
		//  整张图片作为单个 tile
		if (layoutMode == 2)
		{
			GameMap.lightImages = new Image[1];
			GameMap.lightImages[0] = tiles;
			return;
		}
		// Whole tiles only. A 100x50 sheet with 24x24 tiles gives 2 rows and 4 columns, 8 tiles.
		final int sheetRows = tiles.getHeight() / tileHeight, 
				 sheetCols = tiles.getWidth() / tileWidth;  
		// If the grid does not match the declared count exactly, the call returns and the previous
		// lightImages stay unchanged.
		if (sheetRows * sheetCols != tileCounts[0])
		{
			return;
		}

		//  由一张 tile 层图片得到各 tile 元素
		GameMap.lightImages = new Image[tileCounts[0]];
		for (int i = 0; i < sheetRows; i++)
		{
			for (int j = 0; j < sheetCols; j++)
			{
				GameMap.lightImages[i * sheetCols + j] = Image.createImage(tiles, 
						j * tileWidth, i * tileHeight, 
						tileWidth, tileHeight, Sprite.TRANS_NONE);
			}
		}
	}

	/**
	 * Fills the static tileImages with every layer image cut into tiles, one layer after another.
	 */
	public final void setTileImages(Image[] layerImages)
	{
		//  直接使用传入的图片
		if (layoutMode == 2)
		{
			// Copies the references into a new array, so a later change to the caller's array does
			// not affect it.
			tileImages = new Image[layerImages.length];
			for (int i = 0; i < tileImages.length; i++)
			{
				tileImages[i] = layerImages[i];
			}
			return;
		}
		//  地图 tile 层总数与设定的图片数不符则返回
		if (layerImages.length != imageCount)
		{
			return;
		}

		//  tile 个数
		int tileCount = 0, 
			tileIndex = 0;
		//  有关 tile 总个数的判断
		for (int i = 0; i < imageCount; i++)
		{
			// The output size is the sum of the declared per-layer counts.
			tileCount += tileCounts[i];
		}

		//  拆分每一层 tile 图片得到各 tile 元素
		tileImages = new Image[tileCount];
		for (int i = 0; i < imageCount; i++)
		{
			//  图片中 tile 的行数和列数
			final int sheetRows = layerImages[i].getHeight() / tileHeight, 
					 sheetCols = layerImages[i].getWidth() / tileWidth;  
			// A layer whose grid holds fewer tiles than declared stops the call, and the tiles
			// already cut stay in place.
			if (sheetRows * sheetCols < tileCounts[i])
			{
				return;
			}

			//  由一张 tile 层图片得到各 tile 元素
			for (int j = 0; j < sheetRows; j++)
			{
				for (int k = 0; k < sheetCols && j * sheetCols + k < tileCounts[i]; k++)
				{
					// tileIndex runs across all layers, so the tiles of layer 1 follow directly
					// after those of layer 0. Only the declared count is cut from each layer.
					tileImages[tileIndex++] = Image.createImage(layerImages[i], 
							k * tileWidth, j * tileHeight, 
							tileWidth, tileHeight, Sprite.TRANS_NONE);
				}
			}
		}
	}
}
