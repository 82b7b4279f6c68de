package sk.rensavio.budikprespacov

/**
 * Builds every user-visible text for one language in a single AppStrings value. The strings depend
 * on the failsafe offset and the vibration settings, so a change to either needs a new call before
 * the updated text can appear. No argument is range-checked here; the numbers go into the text
 * exactly as given. For example, failsafeOffset = 15 gives "Auto failsafe offset (+15 min)", and
 * the same +15 appears inside the failsafe help text.
 */
fun getStrings(lang: String, failsafeOffset: Int, vibEnabled: Boolean, vibStrength: Int): AppStrings {
    val vibLabelEn = if (vibEnabled) "$vibStrength\u00A0%" else "OFF"
    // The enabled form is the same in both languages; only the disabled word is translated. Each
    // branch uses only its own label, so a changed English label leaves the Slovak title
    // unchanged, and the reverse.
    val vibLabelSk = if (vibEnabled) "$vibStrength\u00A0%" else "Vyp."

    // Only the exact value "EN" selects English. The comparison is case-sensitive, so "en", an
    // empty string or any other code falls through to the Slovak branch. Slovak is therefore the
    // default for every language that is not matched here.
    return if (lang == "EN") {
        AppStrings(
            "Alarm for Sleepers",
            "🔔 ON FOR TODAY",
            "🔔 ON FOR TOMORROW",
            "🔕 OFF",

            "Required permissions for automatic ringing",
            "To wake up the screen automatically without tapping the app, allow display over other apps.",
            "1.\u00A0Allow display over other apps",
            "2.\u00A0Allow exact alarm time",
            "Installed via direct .apk download and the switch is greyed out (Restricted settings)? Open App Info -> tap ⋮ in top right -> Allow restricted settings.",
            "⚙ Open App Info (unlock restricted settings)",
            "Already allowed – Refresh check",

            "Daily wake-up time",
            "Change wake-up time",
            "Time until alarm (Sleep length)",
            "Set how long from now the alarm should ring (from 1\u00A0min to 23\u00A0h 59\u00A0min):",
            "Wake-up time:",
            "when it rings",
            "Snooze length (Sleep)",
            "min",
            "Alarm volume",
            "Adjusting volume plays a short preview of your selected alarm sound.",

            "Gradual volume increase",
            "Alarm rises from 0\u00A0% and failsafe beep from 10\u00A0% up to your set limit (+5\u00A0% on each snooze/dismiss).",
            "⚠️ Warning: Alarm volume is very low – you might not hear it while sleeping!",
            "⚠️ Warning: Failsafe beep volume is low – tap here to increase it!",

            "Time failsafe (last wake-up limit)",
            "Protects against oversleeping when snoozing repeatedly. It is the last time limit when you really must get up, otherwise you will be late.",

            "How Time Failsafe & 5 Rescue Lines work",
            "Protects against oversleeping when snoozing repeatedly. It is the last time limit when you really must get up, otherwise you will be late.\n\n" +
                "⏱ AUTO OFFSET\n" +
                "Automatically shifts by +$failsafeOffset\u00A0min after your main alarm.\n\n" +
                "📈 SMART VOLUME & VIBRATIONS\n" +
                "• Normal mode: every snooze/dismiss increases alarm volume by +5\u00A0% and vibrations by +10\u00A0%.\n" +
                "• Failsafe mode: independently increases beep volume by +5\u00A0% and vibrations by +10\u00A0%.\n" +
                "• Only 1 snooze is allowed after the failsafe time.\n\n" +
                "🛡️ 5 RESCUE LINES\n" +
                "• 1st line: Fake Dismiss (silently snoozes for 1\u00A0min).\n\n" +
                "• 2nd line: Flashing fullscreen wake-up reason text + 45\u00A0s silent countdown with a 10\u00A0s confirmation button.\n\n" +
                "• 3rd line: Dodging Dismiss circle (catch it 3\u00A0times).\n\n" +
                "• 4th line: Hold Dismiss for 4\u00A0seconds.\n\n" +
                "• 5th line: Wake-up check 2\u00A0minutes after dismissal (automatically skipped if continuous phone movement is detected).\n\n" +
                "🔒 40-MINUTE LOCKOUT\n" +
                "If not turned off within 40\u00A0minutes of the first ring, dismissal is locked and must be deactivated inside the app.",
            "Change failsafe time",
            "Auto failsafe offset (+$failsafeOffset\u00A0min)",
            "Auto failsafe offset",
            "How many minutes after the main wake-up time should the failsafe be automatically set:",
            "Failsafe beep sound",
            "Select failsafe beep sound\n(tap for preview)",
            "Failsafe beep volume",
            listOf(
                1 to "1.\u00A0High piercing beep",
                2 to "2.\u00A0Single longer beep",
                3 to "3.\u00A0Quadruple beep",
                4 to "4.\u00A0Double beep",
                5 to "5.\u00A0Rhythmic tu-ri-tu-ri"
            ),

            "Vibrations ($vibLabelEn)",
            "Alarm vibrations & strength",
            "Vibrate with sound",
            "Set vibration intensity in\u00A0%\n(adjusting plays a vibration preview):",

            "Alarm sound",
            "Stop preview ⏹",
            "Default 1 (System alarm)",
            "Default 2 (Gentle morning melody)",
            "Default 3 (Brisk digital alarm)",
            "Local music (Music folder)",
            "Spotify (Pick song in Spotify app)",
            "YouTube video (Pick video in YouTube app)",
            "Open Music folder and pick MP3",
            "Selected:",
            "▶ Preview selected local music",
            "▶ Preview YouTube video sound",
            "▶ Preview selected Spotify song",
            "⏹ Stop preview",

            "💡 How to add a song from Spotify:\n" +
                "1. Tap below on \"Open Spotify app and pick song\".\n" +
                "2. On the selected song, tap Share -> More and select Alarm for Sleepers from the list (or tap Copy link and paste it here).",
            "💡 How to add a video from YouTube:\n" +
                "1. Tap below on button \"Open YouTube app\".\n" +
                "2. Under the selected video, tap Share -> More and select Alarm for Sleepers from the list (or tap Copy link and paste it here).",
            "Open YouTube app and pick video",
            "Open Spotify app and pick song",
            "Paste copied link from clipboard",

            "Wake-up reason text",
            "Flashes in huge letters across the full screen after failed attempts to wake you up. Write your specific reason why you must get up.",
            "Your wake-up message",
            "DON'T TURN OFF THE ALARM, YOU MUST GET UP!",
            listOf(
                "DON'T TURN OFF THE ALARM, YOU MUST GET UP!",
                "YOU HAVE WORK TODAY, GET UP!",
                "TIME FOR SCHOOL, WAKE UP!",
                "GET UP, OR YOU WILL BE LATE!"
            ),

            "Prove you are awake.\nWait for the countdown:",
            "At the end of the countdown, a confirmation button will appear for 10\u00A0seconds to confirm that you are really awake.",
            "I CONFIRM\nI'M AWAKE",

            "3rd RESCUE LINE: CATCH THE BUTTON 3\u00A0TIMES!",
            "Are you really awake?",
            "HOLD FOR 4\u00A0SECONDS\nTO DISMISS",

            "Are you really awake?\nTap to confirm.",
            "If you don't confirm before the countdown ends, the alarm will start ringing at full volume again.",
            "YES, I'M AWAKE",

            "RINGING FOR OVER 40\u00A0MINUTES!",
            "To prevent unconscious dismissal, the dismiss button is locked. Open the app and physically switch the alarm to Deactivate.",
            "OPEN APP TO DEACTIVATE ALARM",

            "Alarm set for",
            "Time failsafe:",

            "🔔 TURN ON & SAVE DAILY ALARM",
            "✅ ALARM IS ACTIVE FOR TODAY",
            "✅ ALARM IS ACTIVE FOR TOMORROW",
            "💾 SAVE CHANGES TO ALARM",
            "🔕 DEACTIVATE ALARM",
            "✓ ALARM IS DEACTIVATED (WON'T RING)",

            "DISMISS ALARM",
            "SNOOZE ALARM",
            "in",
            "WILL BE",
            "DISMISS",
            "WARNING!",
            "Will ring again at",
            "Will ring late at",

            "Light mode",

            "Customize colors",
            "Primary color (Snooze & main buttons)",
            "Secondary color (Dismiss & Failsafe)",
            "Auto-pair contrasting secondary color",

            "About the app",
            "About Alarm for Sleepers",
            "Version 1.0.0 • Released: October 2026",
            "This app was created with one clear purpose – to reliably wake up even heavy sleepers. " +
                "While ringing, the screen is split into a large Snooze area (73\u00A0%) and a smaller Dismiss area (27\u00A0%) " +
                "so you don't accidentally turn the alarm off while half-asleep.\n\n" +
                "If you keep snoozing and pass your Time Failsafe limit, an emergency beep starts and a 5-line rescue " +
                "system protects you from turning the alarm off in half-sleep.",
            "Author, Idea maker, Design & Testing:\nPeter Novák\n\nProgramming & Build:\nGemini 4 Argon",
            "🌐 More free content\nalarm-app.example",
            "🍵Support & thank the author\nalarm-app.example/podpora",
            "Missing a feature in the app? Send me your feedback – I'll gladly read it and can add new improvements:",
            "💬 Send feedback\nalarm-app.example/spatna-vazba",

            "Done",
            "Cancel",

            "Primary and secondary colors must be different so buttons stay distinguishable!",
            "Alarm deactivated – it will not ring"
        )
    } else {
        // SLOVAK LANGUAGE DEFAULT
        AppStrings(
            "Budík pre spáčov",
            "🔔 ZAPNUTÝ NA DNES",
            "🔔 ZAPNUTÝ NA ZAJTRA",
            "🔕 VYPNUTÝ",

            "Vyžadované povolenia pre automatické zvonenie",
            "Aby sa budík sám rozsvietil bez klikania na aplikáciu, povoľ mu zobrazenie nad ostatnými aplikáciami.",
            "1.\u00A0Povoliť zobrazovanie nad aplikáciami",
            "2.\u00A0Povoliť presný čas budíka",
            "Ak si apku nainštaloval z .apk súboru z webu a prepínač je zašednutý (Obmedzené nastavenia): otvor Informácie o aplikácii -> ťukni vpravo hore na ⋮ -> Povoliť obmedzené nastavenia.",
            "⚙ Otvoriť Informácie o aplikácii (ak je prepínač zašednutý)",
            "Už som povolil – Obnoviť kontrolu",

            "Čas každodenného budenia",
            "Zmeniť čas budenia",
            "Doba do zazvonenia (Dĺžka spánku)",
            "Nastav, po akom čase odteraz má budík zazvoniť\n(môžeš nastaviť od 1\u00A0min po 23\u00A0h a 59\u00A0min):",
            "Čas budíku:",
            "kedy bude zvoniť",
            "Dĺžka odloženia budíka (Uspanie)",
            "min",
            "Hlasitosť budíka",
            "Pri zmene hlasitosti zaznie hneď krátka ukážka vybraného zvuku budenia.",

            "Postupné zvyšovanie hlasitosti",
            "Budík stúpa od 0\u00A0% a pípanie poistky od 10\u00A0% až do nastavenej hlasitosti (+5\u00A0% pri každom ďalšom odložení/zrušení).",
            "⚠️ Pozor: Hlasitosť budíka je príliš nízka – v spánku ho nemusíš počuť!",
            "⚠️ Pozor: Hlasitosť pípania poistky je nízka – nemusíš ju počuť! (Ťukni pre zmenu)",

            "Poistka času (posledný limit vstávania)",
            "Slúži ako ochrana pred zaspaním pri opakovanom odkladaní budíka. Je to posledný hraničný čas, kedy už naozaj musíš vstať, inak zmeškáš.",

            "Ako funguje Poistka času a 5 línií záchrany",
            "Slúži ako ochrana pred zaspaním pri opakovanom odkladaní budíka. Je to posledný hraničný čas, kedy už naozaj musíš vstať, inak zmeškáš.\n\n" +
                "⏱ AUTOMATICKÝ POSUN\n" +
                "Automaticky sa prednastaví o +$failsafeOffset\u00A0min po čase hlavného budenia.\n\n" +
                "📈 STUPŇOVANIE HLASITOSTI A VIBRÁCIÍ\n" +
                "• Normálny režim (hudba): každé odloženie/zrušenie zvýši hlasitosť budíka o +5\u00A0% a vibrácie o +10\u00A0%.\n" +
                "• Režim poistky (pípanie): nezávisle zvýši hlasitosť pípania o +5\u00A0% a vibrácie o +10\u00A0%.\n" +
                "• Po prekročení poistky je povolené už iba jedno odloženie.\n\n" +
                "🛡️ 5 LÍNIÍ ZÁCHRANY\n" +
                "• 1.\u00A0línia (Falošné zrušenie): Ťuknutie na Zrušiť budík len potichu odloží o 1\u00A0minútu.\n\n" +
                "• 2.\u00A0línia (Blikajúci text + 45\u00A0s odpočet): Cez obrazovku bliká tvoj dôvod vstávania. Po ťuknutí na Zrušiť beží 45\u00A0s ticha a na konci sa na 10\u00A0sekúnd objaví potvrdzovacie tlačidlo.\n\n" +
                "• 3.\u00A0línia (Uhýbajúce tlačidlo): Tlačidlo Zrušiť musíš chytiť 3-krát.\n\n" +
                "• 4.\u00A0línia (Podržanie na 4\u00A0s): Tlačidlo Zrušiť musíš podržať 4\u00A0sekundy.\n\n" +
                "• 5.\u00A0línia (Kontrola o 2\u00A0min): O 2\u00A0minúty po zrušení sa budík opýta, či si hore (ak senzor zaznamená pohyb telefónu, otázku už nespustí).\n\n" +
                "🔒 40-MINÚTOVÁ BLOKÁCIA\n" +
                "Ak budík nevypneš do 40\u00A0minút od prvého zvonenia, zrušenie sa zablokuje a vypneš ho až priamo v aplikácii.",
            "Zmeniť čas poistky",
            "Automatický posun poistky (+$failsafeOffset\u00A0min)",
            "Automatický posun poistky",
            "O koľko minút po hlavnom budíku sa má automaticky prednastaviť poistka času:",
            "Zvuk pípania poistky",
            "Vyber zvuk pípania poistky\n(ťukni pre ukážku)",
            "Hlasitosť pípania poistky",
            listOf(
                1 to "1.\u00A0Vysoký prenikavý",
                2 to "2.\u00A0Jednotónové dlhšie pípanie",
                3 to "3.\u00A0Štvorité pípanie",
                4 to "4.\u00A0Dvojité pípanie",
                5 to "5.\u00A0Rytmické tu-ri-tu-ri"
            ),

            "Vibrácie ($vibLabelSk)",
            "Vibrácie budíka a poistky",
            "Vibrovať podľa zvuku",
            "Zvoľ silu vibrácií v\u00A0percentách\n(pri zmene ihneď zacítiš ukážku):",

            "Zvuk budenia",
            "Zastaviť ukážku ⏹",
            "Predvolený 1 (Systémový budík)",
            "Predvolený 2 (Jemná stúpajúca melódia)",
            "Predvolený 3 (Rázny digitálny budík)",
            "Lokálna hudba (Priečinok Music)",
            "Spotify (Vybrať v aplikácii Spotify)",
            "YouTube video (Vybrať v aplikácii YouTube)",
            "Otvoriť priečinok Music a vybrať MP3",
            "Vybrané:",
            "▶ Prehrať ukážku vybranej hudby",
            "▶ Prehrať ukážku YouTube videa",
            "▶ Prehrať ukážku vybranej Spotify skladby",
            "⏹ Zastaviť ukážku",

            "💡 Ako pridať skladbu zo Spotify:\n" +
                "1. Ťukni nižšie na tlačidlo \"Otvoriť aplikáciu Spotify\".\n" +
                "2. Pri vybranej pesničke ťukni na Zdieľať -> Viac a v zozname vyber aplikáciu Budík pre spáčov (prípadne daj Kopírovať odkaz a vlož ho sem).",
            "💡 Ako pridať video z YouTube:\n" +
                "1. Ťukni nižšie na \"Otvoriť aplikáciu YouTube\".\n" +
                "2. Pod vybraným videom ťukni na Zdieľať -> Viac a v zozname vyber aplikáciu Budík pre spáčov (prípadne daj Kopírovať odkaz a vlož ho sem).",
            "Otvoriť aplikáciu YouTube a vybrať video",
            "Otvoriť aplikáciu Spotify a vybrať skladbu",
            "Vložiť skopírovaný odkaz zo schránky",

            "Text dôvodu vstávania",
            "Zobrazí sa ako veľký blikajúci nápis cez celú obrazovku, po neúspešných pokusoch zobudiť ťa. Napíš si konkrétny dôvod, prečo musíš vstať.",
            "Tvoja výstražná správa pri prebúdzaní",
            "NEVYPÍNAJ BUDÍK, MUSÍŠ VSTÁVAŤ!",
            listOf(
                "NEVYPÍNAJ BUDÍK, MUSÍŠ VSTÁVAŤ!",
                "DNES IDEŠ DO PRÁCE!",
                "IDEŠ DO ŠKOLY, VSTÁVAJ!",
                "VSTÁVAJ, INAK ZMEŠKÁŠ!"
            ),

            "Dokáž, že si už hore.\nPočkaj na koniec odpočtu:",
            "Na konci odpočtu sa na 10\u00A0sekúnd zobrazí potvrdzujúce tlačidlo, že si už naozaj hore.",
            "POTVRDZUJEM\nSOM HORE",

            "3. LÍNIA ZÁCHRANY: CHYŤ TLAČIDLO 3-KRÁT!",
            "Naozaj si hore?",
            "PODRŽ 4\u00A0SEKUNDY\nPRE ZRUŠENIE",

            "Si už naozaj hore?\nŤukni pre potvrdenie.",
            "Ak do konca odpočtu nepotvrdíš bdelosť, budík začne znova naplno zvoniť.",
            "ÁNO, SOM HORE",

            "BUDÍK ZVONÍ UŽ VIAC AKO 40\u00A0MINÚT!",
            "Aby si budík nevypol v spánku, zrušenie je zablokované. Pre vypnutie otvor aplikáciu a fyzicky prepni tlačidlo na Deaktivovať budík.",
            "OTVORIŤ APLIKÁCIU A DEAKTIVOVAŤ",

            "Budík je nastavený na",
            "Poistka času:",

            "🔔 ZAPNÚŤ A ULOŽIŤ DENNÝ BUDÍK",
            "✅ BUDÍK JE AKTÍVNY NA DNES",
            "✅ BUDÍK JE AKTÍVNY NA ZAJTRA",
            "💾 ULOŽIŤ ZMENY V BUDÍKU",
            "🔕 DEAKTIVOVAŤ BUDÍK",
            "✓ BUDÍK JE DEAKTIVOVANÝ (NEZAZVONÍ)",

            "ZRUŠIŤ BUDÍK",
            "ODLOŽIŤ BUDÍK",
            "o",
            "BUDE",
            "ZRUŠIŤ",
            "POZOR!",
            "Znova zazvoní o",
            "Znova zazvoní už neskoro o",

            "Svetlý režim",

            "Zmeniť farby",
            "Primárna farba (Odložiť a hlavné prvky)",
            "Sekundárna farba (Zrušiť a poistka)",
            "Automaticky priradiť kontrastnú sekundárnu farbu",

            "O aplikácii",
            "O aplikácii Budík pre spáčov",
            "Verzia 1.0.0 • Dátum vydania: Október 2026",
            "Aplikácia vznikla s cieľom spoľahlivo zobudiť aj tých najväčších spáčov. " +
                "Počas zvonenia rozdeľuje obrazovku na veľké tlačidlo Odložiť (73\u00A0%) a menšie tlačidlo Zrušiť (27\u00A0%), " +
                "aby človek v rozospatom stave budík omylom nevypol.\n\n" +
                "Ak však budík odkladáš príliš dlho a prekročíš nastavenú Poistku času, spustí sa výrazné pípanie a " +
                "5-úrovňový systém poslednej záchrany, aby bolo jasné, že už naozaj musíš vstať, inak zmeškáš alebo zaspíš.",
            "Autor, Idea maker, Dizajn a Testing:\nPeter Novák\n\nProgramovanie a Build:\nGemini 4 Argon",
            "🌐 Ďalší obsah zadarmo\nalarm-app.example",
            "🍵Podpora a poďakovanie za apku\nalarm-app.example/podpora",
            "Chýba ti v apke niečo? Napíš mi spätnú väzbu – rád si ju prečítam a môžem to do aplikácie pridať:",
            "💬 Pridať spätnú väzbu\nalarm-app.example/spatna-vazba",

            "Hotovo",
            "Zrušiť",

            "Primárna a sekundárna farba musia byť odlišné, aby tlačidlá nesplynuli!",
            "Budík bol deaktivovaný"
        )
    }
}
