package sk.rensavio.budikprespacov

// --- TRIEDA PRE PREKLADY ---
data class AppStrings(
    val appName: String, val statusActiveTodayBadge: String, val statusActiveTomorrowBadge: String,
    val statusOffBadge: String, 
    val permTitle: String, val permDesc: String, val permBtn1: String, val permBtn2: String,
    val permRestrictedHint: String, val permOpenAppInfoBtn: String, val permRefresh: String,
    val dailyAlarmTitle: String, val changeAlarmBtn: String, 
    val sleepDurationDialogTitle: String, val sleepDurationDialogDesc: String, val targetWakeTimeLabel: String, val targetWakeTimeSubtext: String,
    val snoozeTitle: String, val minUnit: String,
    val volumeTitle: String, val volumePreviewHint: String, val gradualVolumeTitle: String, val gradualVolumeDesc: String,
    val lowAlarmVolumeWarning: String, val lowFailsafeVolumeWarning: String,
    val failsafeTitle: String, val failsafeShortDesc: String, val failsafeInfoDialogTitle: String, val failsafeInfoDialogBody: String,
    val changeFailsafeBtn: String, val failsafeOffsetSettingMenu: String, val failsafeOffsetDialogTitle: String, val failsafeOffsetDialogDesc: String,
    val failsafeSoundMenu: String, val failsafeSoundDialogTitle: String, val failsafeBeepVolumeLabel: String, val failsafeBeepOptions: List<Pair<Int, String>>,
    val vibrationMenuLabel: String, val vibrationDialogTitle: String, val vibrationEnableToggleLabel: String, val vibrationStrengthDesc: String,
    val soundTitle: String, val stopPreview: String,
    val soundDef1: String, val soundDef2: String, val soundDef3: String,
    val soundLocal: String, val soundSpotify: String, val soundYoutube: String,
    val openMusicFolder: String, val selectedFile: String, val previewLocalBtn: String, val previewYoutubeBtn: String, val previewSpotifyBtn: String, val stopExternalPreviewBtn: String,
    val spotifyShareInstruction: String, val youtubeShareInstruction: String, val openYoutubeBtn: String, val openSpotifyBtn: String, val pasteClipboardBtn: String,
    
    val wakeReasonCardTitle: String, val wakeReasonCardDesc: String, val wakeReasonFieldLabel: String,
    val wakeReasonDefaultText: String, val wakeReasonPresets: List<String>,
    
    val line2SilenceTitle: String, val line2SilenceDesc: String, val line2ConfirmWindowBtn: String, val line3CatchInstruction: String,
    val line4AreYouAwake: String, val line4HoldInstruction: String, val line5WakeCheckTitle: String, val line5WakeCheckSubtitle: String,
    val line5ConfirmAwakeBtn: String,
    val lockout40MinTitle: String, val lockout40MinDesc: String, val lockout40MinOpenAppBtn: String, val activeNotifTitlePrefix: String, val activeNotifBodyPrefix: String,

    val btnSaveAndTurnOn: String, val btnAlarmIsActiveToday: String,
    val btnAlarmIsActiveTomorrow: String, val btnSaveModifiedChanges: String,
    val btnDeactivateActive: String, val btnAlreadyDeactivated: String,
    val cancelAlarmUpper: String, val snoozeAlarmUpper: String,
    val snoozeInPrefix: String, val itWillBeAlreadyPrefix: String, val cancelWordUpper: String, val riskSubtext: String, val ringsAgainAtPrefix: String, val ringsAgainLatePrefix: String,
    val lightModeLabel: String, val colorSettingsBtn: String, val primaryColorTitle: String, val secondaryColorTitle: String, val autoComplementaryLabel: String,
    val aboutMenuLabel: String, val aboutDialogTitle: String, val aboutVersionAndDate: String, val aboutDescription: String,
    val aboutAuthorLabel: String, val aboutWebBtn: String, val aboutSupportBtn: String,
    val aboutFeedbackHint: String, val aboutFeedbackBtn: String,
    
    val closeBtn: String, val cancelBtn: String, val sameColorWarning: String, val alarmDeactivatedToast: String,
)
