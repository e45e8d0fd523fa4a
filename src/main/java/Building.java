// One building slot of a street; typeId -1 is an empty slot.
final class Building {

    int typeId = -1;
    int owner = -1;
    int count;        // floors
    int variant;
    int curve;        // quality 0..2
    int stage;
    int stageTimer;
    int decayTimer;
    int lastValue;    // stock
    int targetValue;
    int value;        // sale price
    int ticks;        // units sold
    int incomeBase;
    int netProfit;
    int expenses;
    int extraCosts;
    int earned;
    int missed;
    boolean inDebt;

    // Types 2..8 are businesses with stock and a price.
    final boolean isActive() {
        return typeId >= 2;
    }

    // A residential space, which stays as it is until its group is complete.
    final boolean isLocked() {
        return typeId == 0;
    }
}
