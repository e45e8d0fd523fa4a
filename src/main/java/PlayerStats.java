/**
 * Holds one player's counters. computeTotalWorth stores the player's cash plus the value of every
 * GameState tile they own, plus their buildings on purchasable streets. getOwnerLabel reads
 * GameState.messages, and computeTotalWorth reads GameState.tiles, so both must be filled first.
 */
public final class PlayerStats
{
  int   rank;
  public int   cash;
  public int   ownedCount;
  public int   landCount;
  int   typeIndex;
  int   bid;
  int   maxBid;
  int   trades;
  int   streak;
  int   debtPaid;
  int   rentPaid;
  int   loanAmount;
  int   mortgaged;
  int   diceSum;
  int   moves;
  int   bankruptcies;
  int   penalty;
  int   earnings;
  int   owner;
  int   strategy;
  int   totalWorth;
  int   ownedValue;
  int   improvementValue;

  PlayerStats(final int owner)
  {
    this.owner = owner;
  }

  final String getOwnerLabel()
  {
    if (this.owner == 0)
      return GameState.messages[102];
    // typeIndex 2, for example, gives message 43.
    return GameState.messages[41 + this.typeIndex];
  }

  final void computeTotalWorth()
  {
    this.ownedValue = 0;
    this.improvementValue = 0;
    for (int i = 0; i < 30; i++)
    {
      final Street b;
      if ((b = GameState.tiles[i]).owner() == this.owner)
        this.ownedValue += b.value;
      if (b.purchasable)
      {
        for (int j = 0; j < 4; j++)
        {
          final Building t;
          // Buildings count by their own owner, even on a street held by someone else; each adds
          // floors * (quality+1) * the street's build cost, e.g. 4 * 3 * 50 = 600 at quality 2.
          if ((t = b.buildings[j]).owner == this.owner)
            this.improvementValue += t.count * (t.curve+1) * b.buildCost;          
        }
      }

    }
    // Cash 1000, owned value 400 and improvements 600 give 2000. The total is stored, not
    // returned.
    this.totalWorth = this.cash + this.improvementValue + this.ownedValue;
  }

}
