/**
 * Finds a route between two tiles with an A* search over the four orthogonal neighbours. openQueue
 * is a binary min-heap keyed on F that starts at index 1, with index 0 left as a placeholder; each
 * node is {x, y, G, H, parent, F}. Each parent value is an index into closedList. findPath pops
 * the lowest-F node into closedList and sifts the heap down. It stops at the goal or expands
 * neighbours through isWalkable, updateOpenNode, isNotClosed and addOpenNode. The route is rebuilt
 * from parent indices, and every insert or removal reallocates its array through resizeArray.
 */
final class PathFinder
{
	/** 入口瓦块坐标 */
	private int startX, startY;
	/** 目的地瓦块坐标 */
	private int goalX, goalY;
	/** Open 列表 */
	private int[][] openQueue;
	/** Closed 列表 */
	private int[][] closedList;
	/** 路线结果 */
	private int[][] pathResult;

	public PathFinder()
	{
	}

	/** 查找路径 */
	public final int[][] findPath(int startx, int starty, 
			int endx, int endy)
	{
		//  起点
		startX = startx;
		startY = starty;
		//  终点
		goalX = endx;
		goalY = endy;
		//  清空路线
		pathResult = new int[0][];
		//  入口瓦块加入 Open 列表
		openQueue = new int[2][]; //[x, y, G, H, 父节点, F]
		final int costToGoal = heuristic(startX, startY);
		openQueue[0] = new int[0];
		openQueue[1] = new int[] {startX, startY, 0, costToGoal, 0, costToGoal};
		//  Closed 列表作为搜索路的结果
		closedList = new int[0][];
		//  开始路线搜索
		while (openQueue.length > 1)
		{
			//  取出正在处理的瓦块加入 Closed 列表
			closedList = resizeArray(closedList, closedList.length, 1);
			closedList[closedList.length - 1] = openQueue[1];
			//  以最后一个瓦块替换堆顶
			openQueue[1] = openQueue[openQueue.length - 1];
			//  移除最后一个瓦块
			openQueue = resizeArray(openQueue, openQueue.length - 1, -1);

			int i = 1, c, j;
			// Sift-down: j becomes the child with the smaller F, or the only child when 2i + 1
			// passes the end. The node swaps down while its F is larger and stops as soon as it is
			// not.
			for (int k = openQueue.length - 1; (i << 1) <= k; i = j)
			{
				//  确定最小值的索引 j
				if ((j = (c = i << 1) + 1) > k || openQueue[c][5] < openQueue[j]
				                                         [5])
				{
					j = c;
				}
				//  直至 F 值不再变小
				if (openQueue[i][5] > openQueue[j][5]){//大于交换，
					//  F值最小的瓦块与取出瓦块交换
					int[] node = openQueue[i];
					openQueue[i] = openQueue[j];
					openQueue[j] = node;
				}
						else{
							break;
						}
				
			}
			//  Closed列表包含目的地瓦块则停止查找
			c = closedList.length - 1;
			// The goal is accepted only when it is popped as the lowest-F node, not when it is
			// first added to the open list.
			if (closedList[c][0] == goalX && closedList[c][1] == goalY)
			{
			
				//  将巡路结果整合并赋给路线集合
				pathResult = resizeArray(pathResult, 0, 1);
				pathResult[pathResult.length - 1] = closedList[closedList.length - 1];
				// Each pass prepends the parent of the current first node. The loop stops at G =
				// 0, which only the start has, because every step adds at least 10. The result
				// runs from start to goal and includes both; a three-tile straight route has G
				// values 0, 10 and 20.
				while (pathResult[0][2] != 0)
				{
					pathResult = resizeArray(pathResult, 0, 1);
					pathResult[0] = closedList[pathResult[1][4]];
				}
				//起点设为目的地
				startX = goalX;
				startY = goalY;
				break;
			}
			//  考察除入口瓦块之外的上下左右四瓦块
			//  上方瓦块
			int x = closedList[j = closedList.length - 1][0];
			int y = closedList[j][1];
			int ny = 0, nx = 0;
			// updateOpenNode is checked before isNotClosed. It returns false for a tile already
			// open, after perhaps lowering its G, so only tiles found in neither list are added.
			if ((ny = y - 1) >= 0 && isWalkable(x, ny) && 
					updateOpenNode(x, ny, j) && 
					isNotClosed(x, ny))
			{
				addOpenNode(x, ny, j);
			}
			//  下方瓦块
			if ((ny = y + 1) < GameMap.getInstance().layers[0].rowCount && isWalkable(x, ny) && 
					updateOpenNode(x, ny, j) && 
					isNotClosed(x, ny))
			{
				addOpenNode(x, ny, j);
			}
			//  左方瓦块
			if ((nx = x - 1) >= 0 && isWalkable(nx, y) && 
					updateOpenNode(nx, y, j) && 
					isNotClosed(nx, y))
			{
				addOpenNode(nx, y, j);
			}
			//  右方瓦块
			if ((nx = x + 1) < GameMap.getInstance().layers[0].colCount && isWalkable(nx, y) && 
					updateOpenNode(nx, y, j) && 
					isNotClosed(nx, y))
			{
				addOpenNode(nx, y, j);
			}

		}// while
		//clear
		openQueue = null;
		closedList = null;
		// 路径
		if(pathResult.length==0)//无路径寻找目标
		{
			Game.hero.pathing=false;
		}
				
		return pathResult;
	}

	/**  如果该瓦块已经在 Open 列表中则更新, 否则为新的 */
	private final boolean updateOpenNode(int cx, int cy, int pathIndex)
	{
		for (int i = openQueue.length - 1; i > 0; i--)
		{
			//  如果该瓦块已在 Open 列表中
			if (openQueue[i][0] == cx && 
					openQueue[i][1] == cy)
			{
				//  如果经由该瓦块到目的地代价更低
				int newCost = movementCost(cx, cy, pathIndex);
				// A cheaper G moves the node's parent to the current closed node. Because F can
				// only drop, a bubbleUp is enough to restore heap order.
				if (newCost < openQueue[i][2])
				{
					openQueue[i][2] = newCost;
					openQueue[i][4] = pathIndex;
					openQueue[i][5] = openQueue[i][2] + openQueue[i][3];
					//  重新排序
					bubbleUp(i);
				}
				return false;
			}
		}
		return true;
	}

	/** 查找所指定的瓦块是否已在 Closed 列表中 */
	private final boolean isNotClosed(int x, int y)
	{
		for (int i = closedList.length - 1; i >= 0; i--)
		{
			if (closedList[i][0] == x && 
					closedList[i][1] == y)
			{
				return false;
			}
		}
		return true;
	}

	/** 瓦块是否可行走 */
	private static boolean isWalkable(int x, int y)
	{
		// isPassable takes the row first, so x and y are swapped here.
		return GameMap.getInstance().isPassable(y, x);
	}

	/** 起点连接到路 G 值更小的瓦块 */
	private final void addOpenNode(int x, int y, int pathIndex)
	{
		openQueue = resizeArray(openQueue, openQueue.length, 1);
		final int cost = movementCost(x, y, pathIndex);
		final int costToGoal = heuristic(x, y);
		//  加入一新的 Open 列表瓦块到最后
		openQueue[openQueue.length - 1] = new int[] {x, y, cost, costToGoal, pathIndex, cost + costToGoal};
		//  将新瓦块排序
		bubbleUp(openQueue.length - 1);
	}

	/** 将参数瓦块按照 F 值由小到大排序 */
	private final void bubbleUp(int index)
	{
		int parentIndex;
		for (int i = index; i > 1; i = parentIndex)
		{
			parentIndex = i >> 1;
			if (openQueue[i][5] < openQueue[parentIndex][5])
			{
				//  F值小的放前面
				int[] node = openQueue[i];
				openQueue[i] = openQueue[parentIndex];
				openQueue[parentIndex] = node;
			}
			else
			{
				break;
			}
		}
	}

	/** 返回从入口瓦块移动到当前瓦块的代价 */
	private final int movementCost(int x, int y, int pathIndex)
	{
		//  获取前一瓦块的 G 值
		int sx, sy;
		int value = closedList[pathIndex][2];
		//  与前一瓦块的位移
		sx = closedList[pathIndex][0] - x;
		sy = closedList[pathIndex][1] - y;
		//  欲加入 Open 列表的瓦块位于前一瓦块的对角线
		if ((sx != 0) && (sy != 0))
		{
			value += 14;
		}
		else
		{
			//  欲加入 Open 列表的瓦块位于前一瓦块的上下左右
			value += 10;
		}
		return value;
	}

	/** 估算从当前瓦块到目的地的代价 */
	private final int heuristic(int x, int y)
	{
		//  到目的地的水平及垂直位移
		return (Math.abs(goalX - x)) * 10 + 
		(Math.abs(goalY - y)) * 10;
	}

	/** 增减数组的长度, 并复制原数组的元素 */
	private static int[][] resizeArray(int[][] original, 
			int copyFrom, int offset)
	{
		// A positive offset opens that many empty slots at copyFrom, and a negative one removes
		// -offset slots there. For example, (a, a.length, 1) appends, (a, 0, 1) prepends and (q,
		// q.length - 1, -1) drops the last entry.
		int[][] src = original;
		int[][] dst = new int[src.length + offset][];
		System.arraycopy(src, 0, dst, 0, copyFrom);
		if (offset > 0)
		{
			System.arraycopy(src, copyFrom, dst, 
					copyFrom + offset, src.length - copyFrom);
		}
		else
		{
			System.arraycopy(src, 
					copyFrom - offset, dst, copyFrom, 
					src.length + offset - copyFrom);
		}
		return dst;
	}
}
