package calvetro.engine.example

import calvetro.engine.CoinDef
import calvetro.engine.CoinSet
import calvetro.engine.Dictionary
import calvetro.engine.DifficultyRules
import calvetro.engine.Face
import calvetro.engine.PlayerMetrics
import calvetro.engine.Puzzle
import calvetro.engine.PuzzleType
import calvetro.engine.Rules
import calvetro.engine.Solver
import calvetro.engine.Twist
import calvetro.engine.simulatePlay
import java.io.File

/**
 * Makes one puzzle with the engine and prints it as JSON, the form the app's assets hold.
 *
 * Arguments: `WORDS EVERYDAY COINS START GOLD [key=value...]`, for example
 * `calvetro-dict-v1.txt calvetro-core-v1.txt AF,OD,AS,FP ABAB BABB id=p1-1 pack=1 number=1`.
 * COINS gives each coin's face A and face B letters; START and GOLD are face strings (coin 1 first)
 * for the starting faces and each coin's gold face. Keys: id, pack, number, date (makes a DAILY
 * puzzle), twist, seed, version (the dictionary's), familiarity (a file of "WORD score" lines).
 */
fun main(args: Array<String>) {
    val opt = args.drop(5).associate { it.substringBefore('=') to it.substringAfter('=') }
    val version = opt["version"]?.toInt() ?: 1
    val dictionary = Dictionary.parse(
        version, File(args[0]).readText(), File(args[1]).readText(), opt["familiarity"]?.let { File(it).readText() },
    )
    val coins = args[2].split(',').mapIndexed { i, ab ->
        CoinDef(i + 1, ab[0].uppercaseChar(), ab[1].uppercaseChar(), Face.valueOf(args[4][i].toString()))
    }
    val coinSet = CoinSet(coins)
    val solver = Solver(coinSet, dictionary)
    val twist = opt["twist"]?.let { Twist.valueOf(it) }
    // ONE_LIFE allows a single Force Flip whatever the coin count.
    val lives = if (twist == Twist.ONE_LIFE) 1 else Rules.startingLivesFor(coinSet.n)
    val seed = opt["seed"]?.toLong() ?: 1L

    val analysis = solver.analyse(coinSet.parseFaces(args[3]))
    val simulated = solver.simulatePlay(analysis, seed, lives = lives)
    require(analysis.solvable && simulated != null) { "No solution from ${args[3]}" }
    val player = PlayerMetrics.of(simulated)
    val metrics = analysis.metrics!!.copy(player = player)

    val puzzle = Puzzle(
        id = opt["id"] ?: "puzzle",
        type = if (opt["date"] != null) PuzzleType.DAILY else PuzzleType.NORMAL,
        pack = opt["pack"]?.toInt(),
        number = opt["number"]?.toInt(),
        date = opt["date"],
        seed = seed,
        dictionaryVersion = version,
        coins = coins,
        start = args[3],
        target = coinSet.faces(coinSet.targetMask),
        startingLives = lives,
        solvable = true,
        optimalMoves = analysis.optimalLength!!,
        uniqueOptimal = analysis.uniqueOptimal,
        optimalPathCount = analysis.optimalPathCount,
        canonicalSolution = analysis.canonical,
        wordBook = analysis.wordBook,
        rareWords = analysis.rareWords,
        difficulty = DifficultyRules.label(player, metrics.score, coinSet.n),
        twist = twist,
        metrics = metrics,
        generator = "MakePuzzle",
    )
    println(Puzzle.prettyJson.encodeToString(Puzzle.serializer(), puzzle))
}
