/*
 * Reply to a poll vote; myVote stays -1 when the field is missing.
 */
package com.gallenia.community.api

import com.gallenia.community.model.Poll

data class PollVoteData(val poll: Poll? = null, val myVote: Int = -1)
