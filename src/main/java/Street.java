// One of the thirty streets of the board, with its four building slots and its demand tables.
final class Street {

    private int owner = -1;

    int nameIndex;
    int kind;
    int colorGroup;
    boolean purchasable;
    int gridCol;
    int gridRow;
    int value;
    int buildCost;
    int baseRent;
    int income;
    int extraRent;

    // Per building type: {phase, daily phase step, share %, today, yesterday, rank}.
    final int[][] tileStats = new int[9][6];
    // Building types sorted by demand.
    final int[] order = new int[9];
    final Building[] buildings = new Building[4];

    // Decoration masks, one bit per position, drawn in this order.
    int baseMask;
    int windowMask;
    int doorMask;
    int pillarMask;
    int pillarAltMask;
    int chimneyMask;
    int signMask;
    int chimneyAltMask;

    Street() {
        for (int i = 0; i < 4; i++) {
            buildings[i] = new Building();
        }
    }

    final int owner() {
        return owner;
    }

    // A new owner can complete or break the street's colour group.
    final void setOwner(int owner) {
        this.owner = owner;
        TycoonGame.updateMajority(colorGroup);
    }

    // The street changes hands with the buildings that stand on it.
    final void handTo(int owner) {
        setOwner(owner);
        for (int i = 0; i < 4; i++) {
            if (buildings[i].typeId != -1) {
                buildings[i].owner = owner;
            }
        }
    }

    final String displayName() {
        return GameState.messages[nameIndex];
    }

    // Number of empty slots.
    final int buildingCount() {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            if (buildings[i].typeId == -1) n++;
        }
        return n;
    }
}
