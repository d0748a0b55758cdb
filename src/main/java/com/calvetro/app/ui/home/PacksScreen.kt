/*
 * Lists every pack as a card showing its solved count and difficulties, and lets the player open
 * one. packSummaries asks the repository once per pack for the solved count, the unlock state and
 * the solves needed to unlock the next pack. PacksScreen computes that list once when it enters
 * the composition and hands it to a lazy list of PackCard items. A locked card takes its unlock
 * message from the pack before it. BackBar is the shared top row used by this screen and the other
 * screens in this package.
 */
package com.calvetro.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvetro.app.data.Repository
import com.calvetro.app.ui.theme.Fw
import com.calvetro.app.ui.theme.FwIcons

/** Every pack with its solved count; a locked pack tells how many more solves open it. */
@Composable
fun PacksScreen(repository: Repository, onBack: () -> Unit, onPack: (Int) -> Unit) {
    // Computed once with no key, so the solved counts stay as they were when the screen opened,
    // until it is composed again.
    val packs = remember { packSummaries(repository) }
    Column(Modifier.fillMaxSize().background(Fw.night).statusBarsPadding().navigationBarsPadding()) {
        BackBar("Packs", onBack)
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The same list is passed twice here, and the item keys come from each pack's index.
            items(
                packs.size,
                key = PackSummariesKey({ it.pack.index }, packs),
                contentType = PackSummariesContentType(PackSummariesNoContentType, packs),
            ) { PackSummariesItemContent(packs, packs, onPack)(this, it) }
        }
    }
}

/**
 * One pack: name, solved count and difficulties; a locked pack names the solves
 * [previousPack] still needs.
 */
@Composable
internal fun PackCard(summary: PackSummary, previousPack: PackSummary?, onClick: () -> Unit) {
    // The background and the border share one shape so that their rounded corners match.
    val shape = RoundedCornerShape(16.dp)
    // Locked packs sit on the darker panel colour and completed packs get a gold border. The card
    // stays clickable while locked, so whatever happens on tap is up to the caller's onClick.
    Column(
        Modifier.fillMaxWidth()
            .background(if (summary.unlocked) Fw.nightRaised else Fw.panel, shape)
            .border(1.dp, if (summary.complete) Fw.gold else Fw.line, shape)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the name take the leftover width, which pushes the solved count to
            // the row's end.
            Text(
                summary.pack.name,
                color = if (summary.unlocked) Fw.text else Fw.textDim,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // Reads as, for example, "3/10 solved", in gold once the pack is complete.
            Text("${summary.solved}/${summary.size} solved", color = if (summary.complete) Fw.gold else Fw.textDim, fontSize = 13.sp)
        }
        Text(summary.difficulties, color = Fw.textDim, fontSize = 13.sp)
        if (!summary.unlocked) {
            // The count and the name come from the previous pack: with 2 solves left in a pack
            // named Basics, this reads "Locked: solve 2 more in Basics". With no previous pack, it
            // reads just "Locked".
            Text(
                previousPack?.let { "Locked: solve ${it.solvesToUnlockNext} more in ${it.pack.name}" } ?: "Locked",
                color = Fw.goldBright,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Each pack's summary, in pack order. */
internal fun packSummaries(repository: Repository): List<PackSummary> = repository.packs.map {
    // Keeps the order of repository.packs and makes three repository calls per pack.
    PackSummary(it, repository.solvedIn(it), repository.isUnlocked(it), repository.solvesToUnlockNext(it))
}

/** A screen's top row: back and its title. */
@Composable
internal fun BackBar(title: String, onBack: () -> Unit) {
    // The 4dp padding keeps the back button's touch area close to the screen edge.
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(FwIcons.back, "Back", tint = Fw.text) }
        Text(title, color = Fw.text, style = MaterialTheme.typography.titleLarge)
    }
}
