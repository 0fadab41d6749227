/*
 * Names every piece of text the app shows by a string key, grouped into nested objects by screen
 * or feature, each key starting with its group's upper-case prefix and a dot. Fixed texts are
 * const vals and texts that vary are functions. Most functions return one constant key. The rest
 * choose among keys by branching on a domain value (ConsoleLayout, GridSpec.Strength,
 * KeyMomentKind, ArrowSoundAbstention, LinkErrorCode or a count), or build one by appending a
 * value's rawValue. Nothing here holds mutable state, so calls can come in any order.
 */
package evvirel.videodelay.domain

/**
 * Every string the app shows, as a key.
 *
 * The functions return the key alone; their arguments are not part of it.
 */
object L {

    /**
     * Keys for the actions the app offers. Each is a const val, so the compiler copies the literal
     * into every place that uses it, and code in another module keeps the old text until it is
     * recompiled.
     */
    object Action {
        const val start = "ACTION.start"
        const val startDelay = "ACTION.startDelay"
        const val startRecord = "ACTION.startRecord"
        const val home = "ACTION.home"
        const val grid = "ACTION.grid"
        const val lines = "ACTION.lines"
        const val camera = "ACTION.camera"
        const val discoverable = "ACTION.discoverable"
        const val settings = "ACTION.settings"
        const val done = "ACTION.done"
        const val soon = "ACTION.soon"
        const val skeleton = "ACTION.skeleton"
        const val autoRecord = "ACTION.autoRecord"
        const val cancel = "ACTION.cancel"
        const val gallery = "ACTION.gallery"
        const val stats = "ACTION.stats"
    }

    /** The gallery screen. */
    object Gallery {
        /**
         * Every key in this object is distinct, so no two gallery entries resolve to the same
         * text.
         */
        const val title = "GALLERY.title"
        const val myTakes = "GALLERY.myTakes"
        const val photos = "GALLERY.photos"
        const val automatic = "GALLERY.automatic"
        const val automaticEmptyTitle = "GALLERY.automaticEmptyTitle"
        const val automaticEmptyMessage = "GALLERY.automaticEmptyMessage"
        const val emptyTitle = "GALLERY.emptyTitle"
        const val emptyMessage = "GALLERY.emptyMessage"
        const val loading = "GALLERY.loading"
        const val importFailed = "GALLERY.importFailed"
        const val delete = "GALLERY.delete"
        const val deleteTitle = "GALLERY.deleteTitle"
        const val deleteMessage = "GALLERY.deleteMessage"
        const val today = "GALLERY.today"
        const val yesterday = "GALLERY.yesterday"
        const val fromPhotos = "GALLERY.fromPhotos"

        /**
         * spaceUsed, takeOf and hold each give their one key whatever text is passed. For example,
         * spaceUsed("1.2 GB") and spaceUsed("0 KB") are both "GALLERY.spaceUsed".
         */
        fun spaceUsed(size: String): String = "GALLERY.spaceUsed"
        fun takeOf(whenText: String): String = "GALLERY.takeOf"
        fun hold(seconds: String): String = "GALLERY.hold"
    }

    /**
     * Stats.hold and Gallery.hold share a name but not a key, because their prefixes differ and
     * one is a constant while the other is a function.
     */
    object Stats {
        const val title = "STATS.title"
        const val best = "STATS.best"
        const val speed = "STATS.speed"
        const val average = "STATS.average"
        const val same = "STATS.same"
        const val hold = "STATS.hold"
        const val typical = "STATS.typical"
        const val steadier = "STATS.steadier"
        const val holdLegend = "STATS.holdLegend"
        const val usual = "STATS.usual"
        const val source = "STATS.source"

        fun range(slowest: String, fastest: String): String = "STATS.range"
        fun faster(kmh: String): String = "STATS.faster"
        fun slower(kmh: String): String = "STATS.slower"
        /**
         * Inside holdSession, the name typical means the parameter, which shadows the typical
         * constant above; any body that needs the constant must write Stats.typical.
         */
        fun holdSession(day: String, shortest: String, longest: String, typical: String): String =
            "STATS.holdSession"
    }

    /**
     * AUTO.start is a different key from ACTION.autoRecord and CONSOLE.start, so each of these
     * start labels can be worded on its own.
     */
    object Auto {
        const val title = "AUTO.title"
        const val what = "AUTO.what"
        const val needs = "AUTO.needs"
        const val cost = "AUTO.cost"
        const val start = "AUTO.start"
        const val armed = "AUTO.armed"
        const val recording = "AUTO.recording"
    }

    object Console {
        const val discoverable = "CONSOLE.discoverable"
        /**
         * The key text ends in "hidden", not "hiddenExplanation". Likewise typeThisCode and
         * orScanIt below map to "typeCode" and "scanCode", so trace a shown string by its key text
         * rather than by the property name.
         */
        const val hiddenExplanation = "CONSOLE.hidden"
        const val typeThisCode = "CONSOLE.typeCode"
        const val orScanIt = "CONSOLE.scanCode"
        const val enlargeQR = "CONSOLE.enlargeQR"
        const val regenerate = "CONSOLE.regenerate"
        const val regenerateTitle = "CONSOLE.regenerateTitle"
        const val regenerateConfirm = "CONSOLE.regenerateConfirm"
        const val regenerateWarning = "CONSOLE.regenerateWarning"
        const val devices = "CONSOLE.devices"
        const val noSensors = "CONSOLE.noSensors"
        const val emptySlot = "CONSOLE.emptySlot"
        const val disconnect = "CONSOLE.disconnect"
        /**
         * The four link keys are separate constants, so adding a link state also means adding a
         * key here.
         */
        const val linkLive = "CONSOLE.linkLive"
        const val linkHandshaking = "CONSOLE.linkHandshaking"
        const val linkSilent = "CONSOLE.linkSilent"
        const val linkLost = "CONSOLE.linkLost"
        const val announceFull = "CONSOLE.announceFull"
        const val announceLocked = "CONSOLE.announceLocked"
        const val announceRegenerated = "CONSOLE.announceRegenerated"
        const val proposeAccept = "CONSOLE.proposeAccept"
        /**
         * badgeWaiting, badgeReady and badgeReadyLive are fixed keys, while badgeRunning further
         * down is a function of a seconds count.
         */
        const val badgeWaiting = "CONSOLE.badgeWaiting"
        const val badgeReady = "CONSOLE.badgeReady"
        const val endSession = "CONSOLE.endSession"
        const val direct = "CONSOLE.direct"
        const val badgeReadyLive = "CONSOLE.badgeReadyLive"
        const val howItWorks = "CONSOLE.howItWorks"
        const val previewCaption = "CONSOLE.previewCaption"
        const val start = "CONSOLE.start"
        const val delay = "CONSOLE.delay"
        const val live = "CONSOLE.live"
        const val free = "CONSOLE.free"
        const val layoutMenu = "CONSOLE.layoutMenu"
        const val gridHelp = "CONSOLE.gridHelp"
        const val linesHelp = "CONSOLE.linesHelp"
        const val enlarge = "CONSOLE.enlarge"
        const val enlargeHelp = "CONSOLE.enlargeHelp"
        const val shrink = "CONSOLE.shrink"
        const val shrinkHelp = "CONSOLE.shrinkHelp"
        const val addDevice = "CONSOLE.addDevice"
        /**
         * These are labels. The gridStrength function further down has the same name but returns
         * the key for one chosen level instead.
         */
        const val gridDivisions = "CONSOLE.gridDivisions"
        const val gridStrength = "CONSOLE.gridStrength"
        const val clearLines = "CONSOLE.clearLines"
        const val clearLinesTitle = "CONSOLE.clearLinesTitle"
        const val clearLinesConfirm = "CONSOLE.clearLinesConfirm"
        const val layoutAuto = "CONSOLE.layoutAuto"
        /**
         * This is the same key text that layoutName returns for ConsoleLayout.focus, so both show
         * one string, and changing either text splits them.
         */
        const val layoutFocus = "CONSOLE.layoutFocus"
        const val layoutOverview = "CONSOLE.layoutOverview"
        const val localCameras = "CONSOLE.localCameras"
        const val noLocalCameras = "CONSOLE.noLocalCameras"
        const val localCameraShow = "CONSOLE.localCameraShow"
        const val localCameraFull = "CONSOLE.localCameraFull"

        fun slotsFree(count: Long): String = "CONSOLE.slotsFree"
        fun badgeRunning(seconds: Long): String = "CONSOLE.badgeRunning"
        fun seconds(value: Long): String = "CONSOLE.seconds"
        /**
         * Only a count of exactly 1 picks the singular key. A count of 0, 2 or a negative count
         * gives the plural key, so connected(1) is "CONSOLE.connectedOne" and connected(0) is
         * "CONSOLE.connectedMany".
         */
        fun connected(count: Long): String = if (count == 1L) "CONSOLE.connectedOne" else "CONSOLE.connectedMany"
        /**
         * The key is built from step.rawValue through a string template. A step whose rawValue
         * prints as 2 gives "CONSOLE.step2", and stepDetail gives "CONSOLE.step2sub" for the same
         * step.
         */
        fun stepTitle(step: SetupStep): String = "CONSOLE.step${step.rawValue}"
        fun stepDetail(step: SetupStep): String = "CONSOLE.step${step.rawValue}sub"
        /**
         * The when matches ConsoleLayout subtypes with is and has no else branch, so it compiles
         * only while every subtype is covered. oneAndTwo gives the trailing key only when
         * secondaries is SecondaryEdge.trailing and the bottom key for any other edge.
         * columnsOfTwo and rowsOfTwo split on portraitFirst. focus reuses "CONSOLE.layoutFocus",
         * the same key as the layoutFocus constant.
         */
        fun layoutName(layout: ConsoleLayout): String = when (layout) {
            is ConsoleLayout.full -> "CONSOLE.layoutFull"
            is ConsoleLayout.sideBySide -> "CONSOLE.layoutSideBySide"
            is ConsoleLayout.stacked -> "CONSOLE.layoutStacked"
            is ConsoleLayout.oneAndTwo ->
                if (layout.secondaries == SecondaryEdge.trailing) "CONSOLE.layoutOneAndTwoTrailing"
                else "CONSOLE.layoutOneAndTwoBottom"
            is ConsoleLayout.grid2x2 -> "CONSOLE.layoutGrid"
            is ConsoleLayout.columnsOfTwo ->
                if (layout.portraitFirst) "CONSOLE.layoutColumnsPortraitFirst" else "CONSOLE.layoutColumnsLandscapeFirst"
            is ConsoleLayout.rowsOfTwo ->
                if (layout.portraitFirst) "CONSOLE.layoutRowsPortraitFirst" else "CONSOLE.layoutRowsLandscapeFirst"
            is ConsoleLayout.focus -> "CONSOLE.layoutFocus"
        }
        /**
         * This overloads the gridStrength name: the constant is a property and this is a function
         * taking GridSpec.Strength, so Kotlin tells them apart by call syntax. The four strengths
         * are listed with no else branch, so a new strength will not compile until it gets a key
         * here.
         */
        fun gridStrength(step: GridSpec.Strength): String = when (step) {
            GridSpec.Strength.discreet -> "CONSOLE.gridDiscreet"
            GridSpec.Strength.medium -> "CONSOLE.gridMedium"
            GridSpec.Strength.strong -> "CONSOLE.gridStrong"
            GridSpec.Strength.maximum -> "CONSOLE.gridMaximum"
        }

        /**
         * proposeLayout(2) and proposeLayout(4) both give "CONSOLE.proposeLayout"; the count is
         * not range-checked.
         */
        fun proposeLayout(count: Long): String = "CONSOLE.proposeLayout"

        /**
         * Each announce function stands for one kind of problem. The device name they take does
         * not tell the three apart; only the key does.
         */
        fun announceTooHot(name: String): String = "CONSOLE.announceTooHot"
        fun announceCameraUnavailable(name: String): String = "CONSOLE.announceCameraUnavailable"
        fun announceUnsupported(name: String): String = "CONSOLE.announceUnsupported"
    }

    /**
     * Delay.seconds is a constant key, while spoken takes a seconds count. Inside spoken, seconds
     * names the parameter, which shadows the constant.
     */
    object Delay {
        const val seconds = "DELAY.seconds"
        const val label = "DELAY.label"

        fun spoken(seconds: Long): String = "DELAY.spoken"
    }

    /**
     * Record.saving and Review.saving are different keys under different prefixes, so each
     * screen's saving text can differ.
     */
    object Record {
        const val start = "RECORD.start"
        const val saving = "RECORD.saving"
        const val savedAuto = "RECORD.savedAuto"

        const val whyBuffer = "RECORD.whyBuffer"
        const val whyFormat = "RECORD.whyFormat"

        const val accessibility = "RECORD.accessibility"

        /**
         * last, saved and savedShort each return their fixed key for any seconds value, including
         * zero or a negative count.
         */
        fun last(seconds: Long): String = "RECORD.last"

        fun saved(seconds: Long): String = "RECORD.saved"

        fun savedShort(seconds: Long, why: String): String = "RECORD.savedShort"
    }

    /** The zoom control. */
    object Zoom {
        const val label = "ZOOM.label"

        /**
         * Zoom.spoken takes the factor already formatted as a String, whereas Review.zoomValue
         * below takes a Double scale; both return fixed keys.
         */
        fun spoken(factor: String): String = "ZOOM.spoken"
    }

    /**
     * Holds the unit and label keys for the resolution and frame-rate choices.
     */
    object Format {
        const val resolutionUnit = "FORMAT.resolutionUnit"
        const val frameRateUnit = "FORMAT.frameRateUnit"
        const val definition = "FORMAT.definition"
        const val frameRate = "FORMAT.frameRate"
    }

    object Review {
        const val download = "REVIEW.download"
        const val share = "REVIEW.share"
        const val close = "REVIEW.close"
        const val analysing = "REVIEW.analysing"
        const val noMoments = "REVIEW.noMoments"
        const val tooLongToAnalyse = "REVIEW.tooLongToAnalyse"
        const val keptInGallery = "REVIEW.keptInGallery"
        const val saved = "REVIEW.saved"
        const val saving = "REVIEW.saving"
        const val burnLayers = "REVIEW.burnLayers"
        const val burnLayersCost = "REVIEW.burnLayersCost"
        const val discardTitle = "REVIEW.discardTitle"
        const val discardMessage = "REVIEW.discardMessage"
        const val discardConfirm = "REVIEW.discardConfirm"
        const val resetZoom = "REVIEW.resetZoom"

        fun zoomValue(scale: Double): String = "REVIEW.zoomValue"
    }

    /** What a key moment of a take is called. */
    object Moment {
        /**
         * The when covers the four KeyMomentKind entries with no else branch, so adding an entry
         * stops both this and shortName from compiling until each gives it a key.
         */
        fun name(kind: KeyMomentKind): String = when (kind) {
            KeyMomentKind.setup -> "MOMENT.setup"
            KeyMomentKind.anchor -> "MOMENT.anchor"
            KeyMomentKind.release -> "MOMENT.release"
            KeyMomentKind.impact -> "MOMENT.impact"
        }

        /** Where the full name does not fit. */
        fun shortName(kind: KeyMomentKind): String = when (kind) {
            // Short keys insert "short." after the prefix, so setup gives "MOMENT.short.setup"
            // here, against "MOMENT.setup" from name.
            KeyMomentKind.setup -> "MOMENT.short.setup"
            KeyMomentKind.anchor -> "MOMENT.short.anchor"
            KeyMomentKind.release -> "MOMENT.short.release"
            KeyMomentKind.impact -> "MOMENT.short.impact"
        }
    }

    /** The arrow-speed panel. */
    object Speed {
        /**
         * reason, at the end of this object, picks one of five keys by the ArrowSoundAbstention
         * subtype, checked with is. The median text does not change the key, and a null median
         * gives the same key as any other value.
         */
        const val compute = "SPEED.compute"
        const val notMeasured = "SPEED.notMeasured"
        const val implausible = "SPEED.implausible"
        const val title = "SPEED.title"
        const val approximate = "SPEED.approximate"
        const val approximateShort = "SPEED.approximateShort"
        const val precision = "SPEED.precision"
        const val farWarning = "SPEED.farWarning"
        const val distance = "SPEED.distance"
        const val pointAhead = "SPEED.pointAhead"
        const val pointAheadHint = "SPEED.pointAheadHint"
        const val phoneToArcher = "SPEED.phoneToArcher"
        const val phoneToTarget = "SPEED.phoneToTarget"
        const val phoneToTargetHint = "SPEED.phoneToTargetHint"
        /**
         * The property automatic maps to the key "SPEED.auto", unlike Gallery.automatic, whose key
         * keeps the full word.
         */
        const val automatic = "SPEED.auto"
        const val temperature = "SPEED.temperature"
        const val conditions = "SPEED.conditions"
        const val conditionQuiet = "SPEED.conditionQuiet"
        const val conditionDistance = "SPEED.conditionDistance"
        const val conditionPhone = "SPEED.conditionPhone"
        const val conditionTail = "SPEED.conditionTail"
        const val howItWorks = "SPEED.howItWorks"
        const val save = "SPEED.save"

        /**
         * value, atDistance, forgotten and cost take numbers already turned into text. For
         * example, cost("0.5", "210") returns "SPEED.cost" just as any other pair would.
         */
        fun value(kmh: String): String = "SPEED.value"

        fun atDistance(metres: String): String = "SPEED.atDistance"

        fun forgotten(kmh: String): String = "SPEED.forgotten"

        fun cost(slip: String, kmh: String): String = "SPEED.cost"

        /** Why no speed was given. */
        fun reason(abstention: ArrowSoundAbstention, median: String?): String = when (abstention) {
            is ArrowSoundAbstention.noPair -> "SPEED.reason.noPair"
            is ArrowSoundAbstention.ambiguous -> "SPEED.reason.ambiguous"
            is ArrowSoundAbstention.negativeFlight -> "SPEED.reason.negativeFlight"
            is ArrowSoundAbstention.incoherent -> "SPEED.reason.incoherent"
            is ArrowSoundAbstention.implausible -> "SPEED.reason.implausible"
        }
    }

    /**
     * Keys for status messages. tooHot and skeletonTooHot are separate keys, as are liveOnly and
     * skeletonLiveOnly, so the general and skeleton variants can be worded apart.
     */
    object Status {
        const val stalled = "STATUS.stalled"
        const val liveOnly = "STATUS.liveOnly"
        const val tooHot = "STATUS.tooHot"
        const val autoDisarmedByHeat = "STATUS.autoDisarmedByHeat"
        const val autoTakeTooLong = "STATUS.autoTakeTooLong"
        const val backgroundSaveFailed = "STATUS.backgroundSaveFailed"
        const val savedWithoutLayers = "STATUS.savedWithoutLayers"
        const val noAthlete = "STATUS.noAthlete"
        const val skeletonLiveOnly = "STATUS.skeletonLiveOnly"
        const val skeletonTooHot = "STATUS.skeletonTooHot"

        /**
         * filling(0) and filling(30) both give "STATUS.filling".
         */
        fun filling(seconds: Long): String = "STATUS.filling"
    }

    /**
     * photosDenied and photosFailed are two separate keys, so the two photo outcomes they name
     * resolve to different texts.
     */
    object Failure {
        const val noEncoder = "FAILURE.noEncoder"
        const val noCamera = "FAILURE.noCamera"
        const val noFormat = "FAILURE.noFormat"
        const val cameraStopped = "FAILURE.cameraStopped"
        const val nothingBuffered = "FAILURE.nothingBuffered"
        const val writeFailed = "FAILURE.writeFailed"
        const val outOfSpace = "FAILURE.outOfSpace"
        const val detailTitle = "FAILURE.detailTitle"
        const val detailHint = "FAILURE.detailHint"
        const val copy = "FAILURE.copy"
        const val copied = "FAILURE.copied"
        const val photosDenied = "FAILURE.photosDenied"
        const val photosFailed = "FAILURE.photosFailed"
    }

    object Permission {
        const val asking = "PERMISSION.asking"
        const val denied = "PERMISSION.denied"
        const val explanation = "PERMISSION.explanation"
    }

    object ModelData {
        const val title = "MODEL.title"
        const val subtitle = "MODEL.subtitle"
        const val yes = "MODEL.yes"
        const val no = "MODEL.no"
        const val close = "MODEL.close"
    }

    object Rate {
        const val button = "RATE.button"
        const val title = "RATE.title"
        const val note = "RATE.note"
        const val now = "RATE.now"
        const val later = "RATE.later"
    }

    /**
     * Settings.grid and Action.grid, Settings.source and Stats.source, and Settings.sport and the
     * Questionnaire.sport function share names but not keys.
     */
    object Settings {
        const val title = "SETTINGS.title"
        const val grid = "SETTINGS.grid"
        const val showGrid = "SETTINGS.showGrid"
        const val divisions = "SETTINGS.divisions"
        const val strength = "SETTINGS.strength"
        const val guides = "SETTINGS.guides"
        const val otherDevices = "SETTINGS.otherDevices"
        const val makeDiscoverable = "SETTINGS.makeDiscoverable"
        const val showOnMac = "SETTINGS.showOnMac"
        const val language = "SETTINGS.language"
        const val sport = "SETTINGS.sport"
        const val otherDevicesFooter = "SETTINGS.otherDevicesFooter"
        const val archeryNote = "SETTINGS.archeryNote"
        const val sportNone = "SETTINGS.sportNone"
        const val evvirelPitch = "SETTINGS.evvirelPitch"
        const val evvirelReviews = "SETTINGS.evvirelReviews"
        const val evvirelGet = "SETTINGS.evvirelGet"
        const val debugMode = "SETTINGS.debugMode"
        const val debugModeFooter = "SETTINGS.debugModeFooter"
        const val improveModelFooter = "SETTINGS.improveModelFooter"
        const val modelClipsSent = "SETTINGS.modelClipsSent"
        const val privacy = "SETTINGS.privacy"
        const val usageStats = "SETTINGS.usageStats"
        const val usageStatsFooter = "SETTINGS.usageStatsFooter"
        const val privacyPolicy = "SETTINGS.privacyPolicy"
        const val terms = "SETTINGS.terms"
        const val support = "SETTINGS.support"
        const val systemLanguage = "SETTINGS.systemLanguage"
        const val diagnostics = "SETTINGS.diagnostics"
        const val source = "SETTINGS.source"
        const val sourceLocal = "SETTINGS.sourceLocal"
        const val buffered = "SETTINGS.buffered"
        const val quality = "SETTINGS.quality"
        const val framesEncoded = "SETTINGS.framesEncoded"
        const val framesDropped = "SETTINGS.framesDropped"
        const val resyncs = "SETTINGS.resyncs"
        /**
         * thermal is a label, and the four keys after it name heat levels. Unlike gridStrength in
         * Console, nothing in this object maps a level value to one of them.
         */
        const val thermal = "SETTINGS.thermal"
        const val thermalCool = "SETTINGS.thermalCool"
        const val thermalWarm = "SETTINGS.thermalWarm"
        const val thermalHot = "SETTINGS.thermalHot"
        const val thermalCritical = "SETTINGS.thermalCritical"
    }

    object Sensor {
        const val title = "SENSOR.title"
        const val searching = "SENSOR.searching"
        /**
         * The property nothingFound maps to the key "SENSOR.none", so its name and its key text
         * differ.
         */
        const val nothingFound = "SENSOR.none"
        const val full = "SENSOR.full"
        const val enterCode = "SENSOR.enterCode"
        const val scan = "SENSOR.scan"
        const val scanHint = "SENSOR.scanHint"
        const val scanUnknown = "SENSOR.scanUnknown"
        const val join = "SENSOR.join"
        const val disconnect = "SENSOR.disconnect"
        const val joining = "SENSOR.joining"
        const val reconnecting = "SENSOR.reconnecting"
        const val detached = "SENSOR.detached"
        const val controlsMoved = "SENSOR.controlsMoved"
        const val backgroundEnds = "SENSOR.backgroundEnds"
        const val notConnected = "SENSOR.notConnected"
        const val transport = "SENSOR.transport"
        const val transportP2P = "SENSOR.transportP2P"
        const val transportLAN = "SENSOR.transportLAN"
        const val outgoing = "SENSOR.outgoing"
        const val introTitle = "SENSOR.introTitle"
        const val introBody = "SENSOR.introBody"
        const val introCamera = "SENSOR.introCamera"
        const val introConsole = "SENSOR.introConsole"
        const val introJoin = "SENSOR.introJoin"
        const val introLater = "SENSOR.introLater"
        const val introAgain = "SENSOR.introAgain"
        const val introPicture = "SENSOR.introPicture"

        /**
         * Sensor.freeSlots and Console.slotsFree are different keys, even though both take a count
         * of slots.
         */
        fun freeSlots(count: Long): String = "SENSOR.freeSlots"
        fun sending(console: String): String = "SENSOR.sending"
        fun slot(number: Long): String = "SENSOR.slot"
        fun attached(number: Long): String = "SENSOR.attached"
        /**
         * The six LinkErrorCode entries each get their own key, with no else branch. unsupported
         * maps to "SENSOR.refusedFormat", the one key here whose ending differs from the entry
         * name.
         */
        fun refused(code: LinkErrorCode): String = when (code) {
            LinkErrorCode.auth -> "SENSOR.refusedAuth"
            LinkErrorCode.full -> "SENSOR.refusedFull"
            LinkErrorCode.busy -> "SENSOR.refusedBusy"
            LinkErrorCode.version -> "SENSOR.refusedVersion"
            LinkErrorCode.unsupported -> "SENSOR.refusedFormat"
            LinkErrorCode.thermal -> "SENSOR.refusedThermal"
        }
    }

    /**
     * The questionnaire.
     *
     * Option labels for [social], [source] and [sport] are derived from the
     * stored raw value of the option.
     */
    object Questionnaire {
        const val skip = "QUESTIONNAIRE.skip"
        const val send = "QUESTIONNAIRE.send"
        const val back = "QUESTIONNAIRE.back"
        const val privacy = "QUESTIONNAIRE.privacy"
        const val sourceQuestion = "QUESTIONNAIRE.sourceQuestion"
        const val sourceNote = "QUESTIONNAIRE.sourceNote"
        const val socialQuestion = "QUESTIONNAIRE.socialQuestion"
        const val socialNote = "QUESTIONNAIRE.socialNote"
        const val otherQuestion = "QUESTIONNAIRE.otherQuestion"
        const val otherNote = "QUESTIONNAIRE.otherNote"
        const val otherSportQuestion = "QUESTIONNAIRE.otherSportQuestion"
        const val otherSportNote = "QUESTIONNAIRE.otherSportNote"
        const val notePlaceholder = "QUESTIONNAIRE.notePlaceholder"
        const val noteWarning = "QUESTIONNAIRE.noteWarning"
        /**
         * The key ends in "continue", which is a reserved word that cannot be a plain Kotlin
         * identifier. The property is named carryOn, so look it up by its key text.
         */
        const val carryOn = "QUESTIONNAIRE.continue"
        const val sportsQuestion = "QUESTIONNAIRE.sportsQuestion"
        const val sportsNote = "QUESTIONNAIRE.sportsNote"
        const val search = "QUESTIONNAIRE.search"
        const val noMatch = "QUESTIONNAIRE.noMatch"

        /**
         * step(2, 5) and step(0, 0) both give "QUESTIONNAIRE.step"; the index is not checked
         * against total.
         */
        fun step(index: Long, total: Long): String = "QUESTIONNAIRE.step"

        /**
         * The raw value is appended after "social.", so an option whose rawValue is "x" gives
         * "QUESTIONNAIRE.social.x". Changing a stored raw value therefore changes the key it
         * reaches.
         */
        fun social(value: SocialNetwork): String = "QUESTIONNAIRE.social.${value.rawValue}"

        fun chosen(count: Long, total: Long): String = "QUESTIONNAIRE.chosen"

        /**
         * source and sport follow the same pattern under "source." and "sport.". For example, a
         * Sport whose rawValue is "y" gives "QUESTIONNAIRE.sport.y", while Settings.sport stays a
         * single fixed label.
         */
        fun source(value: DiscoverySource): String = "QUESTIONNAIRE.source.${value.rawValue}"

        fun sport(value: Sport): String = "QUESTIONNAIRE.sport.${value.rawValue}"
    }
}
