package com.telsavex.integration.cli

import com.telsavex.integration.Runner
import kotlinx.cli.ArgParser
import kotlinx.cli.ArgType

fun main(args: Array<String>) {
    println("Product Science Integration Tool v0.18.18")

    // Configure the command line parser
    val parser = ArgParser("integration-cli")

    // Required positional argument
    val command by parser.argument(ArgType.String, description = "Build command")

    // Parse the arguments
    parser.parse(args)

    // Process the command
    println("Running command: $command")
    // The whole build command arrives as one positional string, and Runner receives it unsplit.
    val runner = Runner(command)
    runner.run()
}
