package ak.im.module;

/**
 * The user actions that are logged to the server (see AkeyChatUtils.logNormalAppAction); value is
 * the action's number in the log.
 */
public enum AppAction {
    APP_ACTION_0(0),
    APP_ACTION_3(3),
    APP_ACTION_4(4),
    APP_ACTION_5(5),
    APP_ACTION_9(9),
    APP_ACTION_10(10),
    APP_ACTION_11(11),
    APP_ACTION_13(13),
    APP_ACTION_14(14),
    APP_ACTION_15(15),
    APP_ACTION_16(16),
    APP_ACTION_17(17),
    APP_ACTION_18(18),
    APP_ACTION_19(19),
    APP_ACTION_20(20),
    APP_ACTION_21(21),
    APP_ACTION_22(22),
    APP_ACTION_23(23),
    APP_ACTION_24(24),
    APP_ACTION_25(25),
    APP_ACTION_26(26),
    APP_ACTION_27(27),
    APP_ACTION_40(40),
    APP_ACTION_41(41),
    APP_ACTION_42(42),
    APP_ACTION_44(44),
    APP_ACTION_51(51),
    APP_ACTION_62(62),
    APP_ACTION_70(70),
    APP_ACTION_71(71),
    APP_ACTION_72(72);

    private final int value;

    AppAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
