/*
 * Provides a composable that draws a blank Spacer, fixed at one dp wide, with no other content.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ConsoleGap: @Composable (() -> Unit) = { Spacer(Modifier.width(1.dp)) }
