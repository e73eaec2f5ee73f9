/*
 * Builds three strings by joining fixed text with string resources, and maps them through rotate,
 * which CloneDetector reaches through decodePassword. Each Build method starts from an empty
 * string and calls the part helpers in a set order. The output depends on that order and on
 * whether each result is assigned or appended.
 */
package com.fenvorio.fraudsdk.features.AppCloning

import android.content.Context
import com.fenvorio.fraudsdk.R

class StringDecoder {
    companion object {

        fun BuildString1(context: Context) : String {
            var part1 = ""
            //DO NOT Reorder These Lines Of Code
            part1 += GetString1Part1(part1,context)
            //Take care about reordering below queue
            part1 = GetString1Part2(part1,context)
            // The Part2 and Part4 helpers return the prefix they are given plus a resource, so
            // their result is assigned. The Part1 and Part3 helpers return only their own text, so
            // their result is appended. Using += on a prefix-returning helper would repeat the
            // prefix.
            part1 += GetString1Part3(part1,context)
            part1 = GetString1Part4(part1,context)
            return part1
        }

        fun BuildString2(context: Context) : String {
            var part1 = ""
            //DO NOT Reorder These Lines Of Code
            part1 += GetString1Part1(part1,context)
            //Take care about reordering below queue
            part1 = GetString1Part2(part1,context)
            part1 += GetString1Part3(part1,context)
            part1 = GetString2Part4(part1,context)
            part1 += GetString2Part5(part1,context)
            return part1
        }


        fun BuildString3(context: Context) : String {
            var part1 = ""
            //DO NOT Reorder These Lines Of Code
            part1 += GetString1Part1(part1,context)
            //Take care about reordering below queue
            part1 = GetString1Part2(part1,context)
            part1 += GetString3Part3(part1,context)
            return part1
        }


        /**
         * A null prefix would turn into the text "null" ahead of the resource, because Kotlin's
         * String?.plus prints null that way.
         */
        fun GetString1Part2(part1: String?, context: Context): String {
            var part1 = part1
            part1 += context.getString(R.string.s1part2)
            return part1
        }

        fun GetString1Part4(part1: String?, context: Context): String {
            var part1 = part1
            part1 += context.getString(R.string.s1part4)
            return part1
        }

        fun GetString2Part4(part1: String?, context: Context): String {
            var part1 = part1
            part1 += context.getString(R.string.s2part4)
            return part1
        }



        /**
         * The key argument does not affect the result; the output comes from rotate alone, so
         * decodePassword and encodePassword return the same string.
         */
        fun decodePassword(encryptedPassword: String?, key: String?): String? {
            return rotate(encryptedPassword)
        }

        fun encodePassword(password: String?, key: String?): String? {
            return rotate(password)
        }

        // Shifts every non-space character by 47 within the printable ASCII range
        fun rotate(str: String?): String? {
            if (str == null) {
                return null
            }
            var output = ""
            val strLen = str.length
            for (i in 0 until strLen) {
                var j = str[i].code
                if (j != ' '.code) {
                    j += 47
                    j = j.toChar().code
                    // Codes 33 to 79 land on 80 to 126. Codes 80 to 126 pass 126 and wrap down by
                    // 94, so 'A' (65) gives 'p' (112), and 'p' gives 159 - 94 = 65, which is 'A'
                    // again. Applying rotate twice restores printable text, so one function serves
                    // both directions.
                    if (j > 126) {
                        j -= 94
                        j = j.toChar().code
                    }
                }
                output += j.toChar()
            }
            return output
        }


        fun GetString1Part3(part1: String?, context: Context?): String {
            return "A4=@?6C]4=2DD6"
        }


        fun GetString1Part1(part1: String?, context: Context?): String {
            return "4@>]2AA="
        }


        fun GetString2Part5(part1: String?, context: Context?): String {
            return "<286|2?286Cw@@<"
        }


        fun GetString3Part3(part1: String?, context: Context?): String {
            return "A4=@?6C]@C:8:?2=!24<286}2>6"
        }
    }
}
