// Stand-in for the device's hidden platform class android.os.SMARTBuild: build facts about the
// board. MODEL answers whether the board is a scaler board from the system property
// "ro.smart.scaler_board" (default false), read on every call so a run can change it.
package android.os;

public final class SMARTBuild {

    /** System property that marks a scaler board ("true"/"1"). */
    public static final String PROP_SCALER_BOARD = "ro.smart.scaler_board";

    /** The board model of this device. */
    public static final Model MODEL = new Model();

    private SMARTBuild() {
    }

    public static final class Model {

        private Model() {
        }

        public boolean isScalerBoard() {
            return SystemProperties.getBoolean(PROP_SCALER_BOARD, false);
        }
    }
}
