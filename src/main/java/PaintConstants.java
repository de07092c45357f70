public interface PaintConstants {
    // Lock-on marker per weapon type (DataBlock.value): size with a target, size without, corner length.
    int[][] lockOnMetrics = { { 0, 0, 0 }, { 6, 12, 3 }, { 8, 14, 4 }, { 6, 12, 3 } };
}
