// One of the nine building types read from data.dat.
final class BuildingType {

    int rate;
    int cost;
    int ceiling;
    int capacity;
    int feeA;
    int feeB;
    int feeC;
    int feeD;
    int basePrice;
    int priceStep;
    int spread;
}
