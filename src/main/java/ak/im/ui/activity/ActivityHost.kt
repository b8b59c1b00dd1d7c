package ak.im.ui.activity

/** An activity that hands its dialogs and window work to an IBaseActivity. */
interface ActivityHost {
    val iBaseActivity: IBaseActivity
}
