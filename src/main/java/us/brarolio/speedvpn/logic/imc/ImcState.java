package us.brarolio.speedvpn.logic.imc;

/** The assessment the IMC reports for the device. */
public enum ImcState {
    UNKNOWN(0),
    ALLOW(1),
    BLOCK(2),
    ISOLATE(3);

    private final int value;

    ImcState(int value) {
        this.value = value;
    }

    /** The state with that value, null for an unknown one. */
    public static ImcState fromValue(int value) {
        for (ImcState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }
}
