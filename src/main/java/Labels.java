/**
 * Constant Russian display strings for the menus and for ten per-level entries; there is no logic.
 */
public final class Labels {
    public static final String[] yesNoLabels = { "Да", "Нет" };

    /**
     * Continue, New, More games, Help, About, Exit, with a null entry at index 3.
     */
    public static final String[] mainMenuItems = {
            "Продолжить",
            "Новая",
            "Больше игр",
            null,
            "Справка",
            "Об игре",
            "Выход"
    };

    /**
     * The main menu without Continue, so the null moves to index 2.
     */
    public static final String[] noSaveMenuItems = {
            "Новая",
            "Больше игр",
            null,
            "Справка",
            "Об игре",
            "Выход"
    };

    /**
     * Pause, Continue, Help, Return to main menu, with a null at index 2.
     */
    public static final String[] pauseMenuItems = {
            "Пауза",
            "Продолжить",
            null,
            "Справка",
            "Вернуться в главное меню"
    };

    /**
     * Ten entries, the same length as hintTexts and rewardTexts; some keys repeat.
     */
    public static final String[] levelKeys = {
            "DaZhuFeng",
            "ShanLu",
            "DaZhuFeng",
            "ShanLu",
            "HouShan",
            "HouShan",
            "DaZhuFeng",
            "ShanDong",
            "ShanDong",
            "ShanDong"
    };

    public static final String[] hintTexts = {
            "Принеси 3 травинки сумашедшей травы",
            "Собери 5 крыльев жуков",
            "Принеси 5шт сумашедшей травы и 6шт жвалов сумасшедших Жуков.",
            "Найди дочь мастера.",
            "Собери 6 кабаньих ног.",
            "Собери 8шт яиц сороконожки",
            null,
            "Расследование пещеры  демона Фокс Хилл.",
            "Продолжать расследование пещеры демона  Фокс Хилл",
            null
    };

    /**
     * Empty strings sit at indexes 2, 5 and 8, and nulls at 6 and 9, where hintTexts is also null.
     */
    public static final String[] rewardTexts = {
            "Награда  1 сердце",
            "Награда 1  дополнительный слот навыков",
            "",
            "Награда 1  дополнительный слот навыков",
            "Награда  1 сердце",
            "",
            null,
            "Награда 1  дополнительный слот навыков",
            "",
            null
    };
}
