/*
 * Character creation for the Madoka RPG: hero groups as tabs, the group's heroes as cards, the
 * chosen hero's stats and skills, a name field and a confirm dialog. Confirming sends
 * create_character through submitMadokaCharacter, which calls onStart(name, heroId) on success;
 * a failure is shown as a toast and the character can be submitted again.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Keeps all choices in remembered state. Tapping the start button only opens the confirm dialog;
 * the dialog's confirm button is what marks the screen as submitting and launches
 * submitMadokaCharacter. The mutable states are handed to submitMadokaCharacter, so that call
 * decides what happens to the dialog, the toast and the submitting flag afterwards.
 */
@Composable
fun MadokaCharacterCreateScreen(onBack: () -> Unit, onStart: (name: String, heroId: Int) -> Unit) {
    val context = LocalContext.current
    // The scope is tied to this composable, so a submission still running when the screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // Holds the index into MadokaCreateHeroGroups of the group tab whose heroes are listed.
    val groupIndex = remember { mutableIntStateOf(0) }
    // Starts on the first hero of the first group, so MadokaCreateHeroGroups and its first group
    // must not be empty. Switching groups does not change this value, so the details below keep
    // showing the last tapped hero until a card of the new group is tapped.
    val hero = remember { mutableStateOf(MadokaCreateHeroGroups[0].characters[0]) }
    val characterName = remember { mutableStateOf("") }
    val showConfirm = remember { mutableStateOf(false) }
    // An empty string means no toast; any other text is drawn over the screen.
    val toastText = remember { mutableStateOf("") }
    // Disables the start button and the dialog's confirm button, and blocks dismissing the dialog
    // by tapping outside, while a creation request is in flight.
    val isSubmitting = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF2A1240), Color(0xFF140A24))))) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow calls onBack directly, even while a submission is running.
                Text("←", color = MadokaCreateTextWhite, fontSize = 22.sp, modifier = Modifier.clickable { onBack() }.padding(end = 12.dp))
                Text("创建角色", color = MadokaCreateTextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each label gets its own index and the selected index, so GroupLabel can draw the
                // active tab differently.
                MadokaCreateHeroGroups.forEachIndexed { i, group ->
                    Box(Modifier.clickable { groupIndex.intValue = i }) { GroupLabel(group, i, groupIndex.intValue) }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each card takes an equal weight of the row, so a group with more heroes gets
                // narrower cards. Selection is matched by id rather than by object.
                MadokaCreateHeroGroups[groupIndex.intValue].characters.forEach { h ->
                    val selected = h.id == hero.value.id
                    Column(
                        Modifier.weight(1f).background(Color(0x22FFFFFF), RoundedCornerShape(12.dp))
                            .border(1.dp, if (selected) MadokaCreatePink else Color(0x33FFFFFF), RoundedCornerShape(12.dp))
                            .clickable { hero.value = h }.padding(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(h.icon, fontSize = 28.sp)
                        Text(h.name, color = if (selected) MadokaCreatePink else MadokaCreateTextWhite, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Everything from here down reads the hero in state, not the group, so it shows the
            // chosen hero even from another group.
            val h = hero.value
            Text("${h.icon} ${h.name}", color = MadokaCreatePink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(h.description, color = Color(0xCCFFFFFF), fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            val s = h.stats
            // chunked(4) splits the eight stat labels into two rows of four, and each label takes
            // an equal weight of its row.
            listOf("生命 ${s.hp}", "魔力 ${s.mp}", "攻击 ${s.atk}", "防御 ${s.def}", "速度 ${s.spd}", "魔攻 ${s.matk}", "魔防 ${s.mdef}", "精神 ${s.spirit}")
                .chunked(4).forEach { row ->
                    Row { row.forEach { Text(it, color = MadokaCreateTextWhite, fontSize = 12.sp, modifier = Modifier.weight(1f)) } }
                }
            Spacer(Modifier.height(8.dp))
            h.skills.forEach { skill ->
                Text("${skill.icon} ${skill.name}：${skill.description}", color = Color(0xCCFFFFFF), fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp))
            }
            Spacer(Modifier.height(16.dp))
            // The name is kept untrimmed in state; only the confirm text trims it for display.
            CustomInputField("给你的角色起个名字", characterName.value, { characterName.value = it })
            Spacer(Modifier.height(16.dp))
            // The name must contain a non-whitespace character and no request may be running; a
            // name of only spaces leaves the button grey and untappable.
            val canStart = characterName.value.isNotBlank() && !isSubmitting.value
            // While canStart is false, the gradient turns flat grey and the click is disabled
            // rather than ignored.
            Box(
                Modifier.fillMaxWidth().height(46.dp)
                    .background(if (canStart) Brush.horizontalGradient(listOf(GamePink, GamePinkDark)) else Brush.horizontalGradient(listOf(Color.Gray, Color.Gray)), RoundedCornerShape(23.dp))
                    .clickable(enabled = canStart) { showConfirm.value = true },
                contentAlignment = Alignment.Center
            ) { Text(if (isSubmitting.value) "创建中..." else "开始冒险", color = Color.White, fontWeight = FontWeight.Bold) }
        }
        // The toast stays on screen as long as toastText is non-empty. This composable never
        // clears it; it only passes the state to submitMadokaCharacter.
        if (toastText.value.isNotEmpty()) {
            Text(
                toastText.value, color = Color.White, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center).background(Color(0xCC000000), RoundedCornerShape(10.dp)).padding(14.dp, 8.dp)
            )
        }
    }

    // Tapping outside the dialog is ignored while submitting, so the dialog stays until
    // submitMadokaCharacter changes showConfirm.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { if (!isSubmitting.value) showConfirm.value = false },
            title = { Text("确认创建") },
            text = { Text("以「${characterName.value.trim()}」之名，作为${hero.value.name}踏上旅程？角色创建后不可更改。") },
            confirmButton = {
                TextButton(enabled = !isSubmitting.value, onClick = {
                    isSubmitting.value = true
                    scope.launch { submitMadokaCharacter(hero.value, context, onStart, characterName, showConfirm, toastText, isSubmitting) }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text("再想想") } }
        )
    }
}
