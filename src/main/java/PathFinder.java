/**
 * Finds a shortest route over a grid with A*, numbering cells y * width + x. init stores the map
 * and allocates per-cell arrays of 3000 entries, so width * height must not exceed 3000. search
 * fills these arrays, and getPathLength, getPathX and getPathY then read the result. The open list
 * is a doubly linked list threaded through openNext and openPrev and kept sorted by g + h, so
 * openHead is always the cheapest cell to expand next. Expanded cells are closed by setting their
 * g to -1.
 */
final class PathFinder
{
  private short[] parents;
  /**
   * openNext points toward openHead and openPrev points away from it; the head has openNext -1 and
   * the tail has openPrev -1.
   */
  private short[] openNext;
  private short[] openPrev;
  private short[] gCost;
  private short[] hCost;
  private int straightCost;
  private int diagonalCost;
  private int turnPenalty;
  private int directionCount;
  private int width;
  private int height;
  private byte[] blocked;
  private short[] path;
  private int pathLength;
  private int openHead;
  /**
   * These are (dx, dy) pairs: directions 0 to 3 are (0,-1), (0,1), (-1,0), (1,0), and directions 4
   * to 7 are the diagonals (-1,-1), (1,-1), (-1,1), (1,1).
   */
  private static int[] directions = {
                                     0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1
  };

  public PathFinder()
  {
  }

  private int index(int x, int y)
  {
    return y * width + x;
  }

  public final void init(int mapWidth, int mapHeight, byte[] map, int turnCost, int diagonalCost, int straightCost, int unused, int directions)
  {
    width = mapWidth;
    height = mapHeight;
    blocked = map;
    // With both move costs at 1, g counts steps and the heuristic in search becomes the larger of
    // the x and y distances.
    this.straightCost = 1;
    this.diagonalCost = 1;
    turnPenalty = 0;
    directionCount = 8;
    parents = new short[3000];
    openNext = new short[3000];
    openPrev = new short[3000];
    gCost = new short[3000];
    hCost = new short[3000];
    openHead = -1;
    path = new short[3000];
    pathLength = -1;
  }

  public final void search(int startX, int startY, int startDir, int goalX, int goalY)
  {
    int width = this.width;
    int height = this.height;
    int startNode = startY * width + startX;

    for(int i = 0; i < 3000; i++)
    {
      parents[i] = -1;
      openNext[i] = -1;
      openPrev[i] = -1;
      gCost[i] = 0;
      hCost[i] = 0;
      path[i] = 0;
    }

    openHead = -1;
    int prevDir = 0;
    int current = startNode;
    boolean found = false;

    while(current != -1)
    {
      removeFromOpen(current);
      int currentCost = gCost[current];
      // -1 marks the cell closed; neighbours holding this value are skipped below.
      gCost[current] = -1;
      hCost[current] = -1;
      int cx = current % width;
      int cy = current / width;

      if(cx == goalX && cy == goalY)
      {
        found = true;
        break;
      }

      for(int dir = 0; dir < directionCount; dir++)
      {
        int dx = directions[dir * 2];
        int dy = directions[dir * 2 + 1];
        int moveCost = (dx != 0 && dy != 0) ? diagonalCost : straightCost;
        int nx = cx + dx;
        int ny = cy + dy;

        if(nx < 0 || nx >= width || ny < 0 || ny >= height)
        {
          continue;
        }

        // diagonal moves may not cut past a blocked corner
        if(dir >= 4)
        {
          int checkX = current % width;
          int checkY = current / width;

          // dir 4, the step (-1,-1), is refused when MapUnit.isNone holds for (x-1, y) or (x,
          // y-1); the other diagonals test their own two orthogonal cells the same way.
          if(dir == 4)
          {
            if(MapUnit.isNone(blocked[index(checkX - 1, checkY)]) || MapUnit.isNone(blocked[index(checkX, checkY - 1)]))
            {
              continue;
            }
          }
          else if(dir == 5)
          {
            if(MapUnit.isNone(blocked[index(checkX + 1, checkY)]) || MapUnit.isNone(blocked[index(checkX, checkY - 1)]))
            {
              continue;
            }
          }
          else if(dir == 6)
          {
            if(MapUnit.isNone(blocked[index(checkX - 1, checkY)]) || MapUnit.isNone(blocked[index(checkX, checkY + 1)]))
            {
              continue;
            }
          }
          else if(dir == 7)
          {
            if(MapUnit.isNone(blocked[index(checkX + 1, checkY)]) || MapUnit.isNone(blocked[index(checkX, checkY + 1)]))
            {
              continue;
            }
          }
        }

        int neighbor = ny * width + nx;

        try
        {
          if(MapUnit.isNone(blocked[index(nx, ny)]))
          {
            continue;
          }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
          continue;
        }

        if(gCost[neighbor] == -1)
        {
          continue;
        }

        // prevDir only holds codes 0 to 3, so a diagonal step always counts as a turn; with
        // turnPenalty at 0 this adds nothing.
        int turnCost = (prevDir == dir) ? 0 : turnPenalty;
        int newG = currentCost + moveCost + turnCost;
        int dxGoal = Math.abs(nx - goalX);
        int dyGoal = Math.abs(ny - goalY);
        int h;

        // Example: neighbour (2,5), goal (6,3): dxGoal is 4 and dyGoal is 2, so h = 1*2 + 1*(4-2)
        // = 4.
        if(dxGoal > dyGoal)
        {
          h = diagonalCost * dyGoal + straightCost * (dxGoal - dyGoal);
        }
        else
        {
          h = diagonalCost * dxGoal + straightCost * (dyGoal - dxGoal);
        }

        // A cell is open when it has a link or is the head; a lone head has no links, hence the
        // third test.
        if(openNext[neighbor] == -1 && openPrev[neighbor] == -1 && openHead != neighbor)
        {
          parents[neighbor] = (short)current;
          gCost[neighbor] = (short)newG;
          hCost[neighbor] = (short)h;
          addToOpen(neighbor);
        }
        else if(gCost[neighbor] > newG)
        {
          parents[neighbor] = (short)current;
          gCost[neighbor] = (short)newG;
          removeFromOpen(neighbor);
          addToOpen(neighbor);
        }
      }

      current = openHead;

      if(current != -1)
      {
        // prevDir is derived from the step from parent to cell: any x change gives 3 when x grew
        // and 2 otherwise; with no x change it is 1 when y grew and 0 otherwise.
        int parent = parents[current];

        if(current % width != parent % width)
        {
          if(current % width > parent % width)
          {
            prevDir = 3;
          }
          else
          {
            prevDir = 2;
          }
        }
        else if(current / this.width > parent / this.width)
        {
          prevDir = 1;
        }
        else
        {
          prevDir = 0;
        }
      }
    }

    if(!found)
    {
      pathLength = -1;
      return;
    }

    // walk back from the goal through the parent links
    pathLength = 0;

    // path[0] is the goal and the last entry is the start. Example: start (0,0) and goal (1,0)
    // store two entries, so getPathLength returns 2; a start equal to the goal gives 1.
    while(current != -1)
    {
      int nx = current % width;
      int ny = current / width;
      path[pathLength++] = (short)index(nx, ny);
      current = parents[current];
    }

    pathLength--;
  }

  public final int getPathLength()
  {
    return pathLength + 1;
  }

  public final int getPathX(int index)
  {
    return path[index] % width;
  }

  public final int getPathY(int index)
  {
    return path[index] / width;
  }

  /**
   * Walks from the head along openPrev and links the cell in on the head side of the first cell
   * with a strictly larger g + h, so equal scores keep their arrival order; if no such cell is
   * found it becomes the tail.
   */
  private void addToOpen(int node)
  {
    if(openHead == -1)
    {
      openHead = node;
      return;
    }

    int score = gCost[node] + hCost[node];
    int current = openHead;

    while(current != -1)
    {
      if(score < gCost[current] + hCost[current])
      {
        if(openNext[current] == -1)
        {
          openHead = node;
        }
        else
        {
          openPrev[openNext[current]] = (short)node;
        }

        openNext[node] = openNext[current];
        openPrev[node] = (short)current;
        openNext[current] = (short)node;
        return;
      }

      if(openPrev[current] == -1)
      {
        openPrev[current] = (short)node;
        openNext[node] = (short)current;
        return;
      }

      current = openPrev[current];
    }
  }

  /**
   * Removing the head promotes its openPrev neighbour, which is the next cheapest cell.
   */
  private void removeFromOpen(int node)
  {
    if(openPrev[node] != -1)
    {
      openNext[openPrev[node]] = openNext[node];
    }

    if(openHead == node)
    {
      openHead = openPrev[node];
    }
    else
    {
      if(openNext[node] != -1)
      {
        openPrev[openNext[node]] = openPrev[node];
      }
    }

    openNext[node] = -1;
    openPrev[node] = -1;
  }
}
