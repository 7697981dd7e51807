/*
 * Shows a searchable list of guilds fetched from the server and lets the user apply to join one or
 * create a new one. GuildSquareScreen keeps all of its state in remembered values: the fetched
 * list, a loading flag, the search text, the guild picked for the detail dialog, and a flag for
 * the create dialog. loadGuildSquare posts the search keyword through ApiClient
 * and replaces the list. It runs on every query change and again after a successful join
 * (JoinGuildAction) or create (CreateGuildButton). A tap on a joined guild jumps to it
 * (GuildCardClick).
 * Both dialogs are composed after the main column, so they appear over it whenever their state is
 * set.
 */
package com.dorvaza.stardust_story

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun GuildSquareScreen(
    onBack: () -> Unit,
    onJumpToGuild: (Int) -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Each guild stays a raw JSONObject from the response, and the list and dialogs read fields
    // from it directly by key.
    val guildsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var guilds by guildsState
    // Starts as true so the first frame shows the spinner instead of the empty-result message
    // before the first fetch finishes.
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val queryState = remember { mutableStateOf("") }
    var query by queryState

    // A null selectedGuild means the detail dialog is closed; setting it to a guild opens the
    // dialog for that guild.
    val showCreateDialogState = remember { mutableStateOf(false) }
    var showCreateDialog by showCreateDialogState
    val selectedGuildState = remember { mutableStateOf<JSONObject?>(null) }
    var selectedGuild by selectedGuildState

    // Fetches the guild list for the current search keyword
    fun loadData() = loadGuildSquare(coroutineScope, context, isLoadingState, queryState, guildsState)

    // Keyed on query, so the fetch runs once on first composition with an empty keyword and again
    // after every edit to the search field.
    LaunchedEffect(query) {
        loadData()
    }

    // Always enabled, so the system back gesture is intercepted here and routed to the caller's
    // onBack instead of the default handling.
    BackHandler(enabled = true) { onBack() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .statusBarsPadding()
    ) {
        // 顶部栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Round back button that calls the same onBack as the system back handler.
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(Color.White).bouncyClickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(20.dp), ink)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Row(
                modifier = Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.Search, null, Modifier.size(16.dp), purple)
                Spacer(modifier = Modifier.width(8.dp))
                // Every keystroke writes query, which restarts the LaunchedEffect above and fires
                // a new search request.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(fontSize = 14.sp, color = ink),
                    singleLine = true,
                    cursorBrush = SolidColor(violet),
                    decorationBox = { inner ->
                        if (query.isEmpty()) Text("搜索社团...", fontSize = 13.sp, color = muted)
                        inner()
                    }
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Only raises the flag; the create dialog's form state is built when that flag turns
            // true.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.linearGradient(listOf(pinkLight, purple)))
                    .bouncyClickable { showCreateDialog = true },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Add, "创建", Modifier.size(20.dp), Color.White)
            }
        }

        // The spinner replaces the list only when nothing has been loaded yet. A reload that
        // already has results keeps the old rows visible until the new list arrives.
        if (isLoading && guilds.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = purple)
            }
        } else if (guilds.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("没有找到相关的社团哦~", fontSize = 13.sp, color = muted)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Tapping a card jumps to a joined guild, and otherwise opens the same detail
                // dialog as the join button.
                items(guilds) { g ->
                    // The has check treats a guild whose current_user_joined key is
                    // missing as not joined. For example, a guild without the key shows
                    // the join button.
                    val isJoined = g.has("current_user_joined") && g.getBoolean("current_user_joined")
                    GlassCard(
                        modifier = Modifier.fillMaxWidth(),
                        innerPadding = 14.dp,
                        cornerRadius = 22.dp,
                        onClick = GuildCardClick(isJoined, onJumpToGuild, g.optInt("id"), g, selectedGuildState)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier.size(50.dp).clip(RoundedCornerShape(16.dp))
                                    .background(Brush.linearGradient(listOf(pinkLight, violetLight))),
                                contentAlignment = Alignment.Center
                            ) {
                                // These rows use getString and getInt, which expect the keys to be
                                // present, whereas the detail dialog reads the same fields with
                                // opt calls that fall back to empty text or 0.
                                Text(g.getString("icon_symbol"), fontSize = 22.sp)
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(g.getString("name"), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ink)
                                Text("${g.getInt("members_count")} 人 · ${g.getString("description")}", fontSize = 11.sp, color = muted)
                            }
                            if (isJoined) {
                                // The joined chip navigates straight to the guild through
                                // onJumpToGuild with its id instead of opening the dialog.
                                Box(
                                    modifier = Modifier.clip(CircleShape).background(Color.Transparent)
                                        .border(1.dp, Color(0xFFF28CB1), CircleShape)
                                        .clickable { onJumpToGuild(g.getInt("id")) }.padding(horizontal = 12.dp, vertical = 5.dp),
                                    contentAlignment = Alignment.Center
                                ) { Text("已加入", color = Color(0xFFF28CB1), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                            } else {
                                BouncyGradientButton(
                                    text = "加入",
                                    onClick = { selectedGuild = g },
                                    modifier = Modifier.padding(0.dp),
                                    innerPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 5.dp),
                                    shape = CircleShape,
                                    textSize = 11.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (selectedGuild != null) {
        // Captured once so the dialog content and the apply request both refer to this same guild
        // object even after selectedGuild is reassigned.
        val currentGuild = selectedGuild!!
        // optInt returns 0 when the id key is absent, so the apply request then carries guild_id
        // 0.
        val gId = currentGuild.optInt("id")

        // Dismissing by tapping outside or pressing back clears selectedGuild, which removes this
        // block from composition.
        Dialog(onDismissRequest = { selectedGuild = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(currentGuild.optString("icon_symbol"), fontSize = 36.sp)
                Spacer(modifier = Modifier.height(8.dp))
                Text(currentGuild.optString("name"), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = ink)
                Spacer(modifier = Modifier.height(6.dp))
                Text(currentGuild.optString("description"), fontSize = 12.sp, color = muted)
                Spacer(modifier = Modifier.height(16.dp))
                BouncyGradientButton(
                    text = "申请加入",
                    onClick = {
                        coroutineScope.launch {
                            try {
                                // Sends the guild id captured when the dialog opened. On success
                                // the dialog closes and the list is refetched so the guild's
                                // joined flag can update. On failure the dialog stays open.
                                JoinGuildAction(context, gId, selectedGuildState, coroutineScope, isLoadingState, queryState, guildsState)()
                            } catch (e: Exception) {}
                        }
                    }
                )
            }
        }
    }

    // State remembered inside this branch exists only while the dialog is shown, so each reopening
    // starts with empty fields, the first icon selected and no submission in progress.
    if (showCreateDialog) {
        val nameState = remember { mutableStateOf("") }
        var name by nameState
        val descState = remember { mutableStateOf("") }
        var desc by descState
        val selectedIconState = remember { mutableStateOf("🏛️") }
        var selectedIcon by selectedIconState
        val isSubmittingState = remember { mutableStateOf(false) }
        val isSubmitting by isSubmittingState
        // Fixed set of icon choices; the default selectedIcon above is the first entry.
        val icons = listOf("🏛️", "🌸", "✨", "🌍", "🍡", "🌳", "🎀", "💎")

        // While a request is pending, outside taps and back presses are ignored, so the dialog
        // cannot close mid-submit.
        AlertDialog(
            onDismissRequest = { if (!isSubmitting) showCreateDialog = false },
            title = { Text("创建新星团", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = ink) },
            text = {
                Column {
                    Text("选择图标", fontSize = 12.sp, color = muted)
                    Spacer(modifier = Modifier.height(8.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Builds the row from indexes into icons; tapping an icon sets it as
                        // selectedIcon, which drives the highlight on exactly one box.
                        items(icons.size) { i ->
                            val icon = icons[i]
                            val isSelected = selectedIcon == icon
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (isSelected) violet.copy(alpha = 0.2f) else bgColor)
                                    .border(1.dp, if (isSelected) violet else Color.Transparent, RoundedCornerShape(12.dp))
                                    .clickable { selectedIcon = icon },
                                contentAlignment = Alignment.Center
                            ) { Text(icon, fontSize = 20.sp) }
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))

                    // Both fields write straight into the remembered name and desc. Both must be
                    // non-blank to enable the confirm button.
                    CustomInputField("社团名称", name, { name = it })
                    Spacer(modifier = Modifier.height(12.dp))
                    CustomInputField("社团简介", desc, { desc = it })
                }
            },
            confirmButton = { CreateGuildButton(coroutineScope, context, nameState, descState, isSubmittingState, selectedIconState, showCreateDialogState, isLoadingState, queryState, guildsState)() },
            dismissButton = {
                Box(modifier = Modifier.padding(8.dp)) {
                    // Cancel is disabled while submitting, which matches the dismiss guard above.
                    Text(
                        "取消",
                        modifier = Modifier.clickable(enabled = !isSubmitting) { showCreateDialog = false },
                        color = muted
                    )
                }
            },
            containerColor = Color.White,
            shape = RoundedCornerShape(24.dp),
            // AlertDialog limits its own width (280-560dp), so the window does not impose the platform one
            properties = DialogProperties(usePlatformDefaultWidth = false)
        )
    }
}
