package com.telvania.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The colour of a group's name, wherever a group title is shown. */
val GroupNameColor: Color = Color(0xFF0B7A6F)

/** A small "群" tag in front of a group's name. */
@Composable
fun GroupBadge(modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(4.dp), color = GroupNameColor, contentColor = Color.White) {
        Text("群", modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.labelSmall)
    }
}
