/*
 * Runs a turn-based card duel between the player, who is fighter 0, and one enemy chosen for the
 * stage, on behalf of an owning MapScene. startStage has to run first: it picks the enemy, rolls
 * the bonus, copies both fighters' stats, fills both card pools and deals both rows. After that
 * tick advances timers and phase changes, render paints the current phase and handleKey reacts to
 * GameCanvas.keyCode. All three branch on the shared phase and phaseTicks fields, which only
 * setPhase resets. The phases go intro, discard, then choose, clash and draw in a loop until one
 * side's hp is gone, and onBattleEnd on the owner reports the result.
 */
import java.util.Random;
import java.util.Vector;

/**
 * All battle state lives in instance fields, while the static tables at the bottom drive stage
 * setup, card pools and card effects.
 */
public final class BattleScene
{    
    /**
     * Only the pools, the random source and the sprites are created here; stats, rows and discard
     * flags are created by startStage, which tick, render and handleKey all read.
     */
    public BattleScene( MapScene owner )
    {
        this.owner = owner;
        leftPool = new Vector();
        rightPool = new Vector();
        rng = new Random( System.currentTimeMillis() );
        loadSprites();
    }

    /**
     * levelId indexes stageSetup, stageEnemies and stageBonuses, and through stage also leftSeeds
     * and leftExtras, so it must lie between 0 and 9.
     */
    public final void startStage( int levelId )
    {
        setPhase( SCENE_INTRO );
        // stage has to be set before fillPool( 0, leftPool ) below, which reads the player's card
        // lists by stage.
        this.stage = levelId;
        // The unsigned shift clears the sign bit, so the modulo gives an index from 0 to length -
        // 1; with enemies {1, 2} a shifted value of 7 gives 7 % 2 = 1 and picks fighter 2.
        enemyIndex = stageEnemies[ levelId ][ ( rng.nextInt() >>> 1 ) % stageEnemies[ levelId ].length ];
        // -1 means no bonus, and it is passed to onBattleEnd unchanged on a win.
        bonusCount = -1;
        bonusRolled = false;
        // Only the first entry matching the enemy counts. A negative chance sets the bonus without
        // setting bonusRolled. A rolled chance sets bonusRolled too, which makes the win screen
        // wait for a key and show the bonus message. Example: chance 60 succeeds when the roll of
        // 0 to 99 is below 60.
        if ( stageBonuses[ levelId ] != null )
        {
            for ( int i = 0; i < stageBonuses[ levelId ].length; ++i )
            {
                // Each entry is {enemy, chance}; entries for other enemies are skipped.
                if ( enemyIndex == stageBonuses[ levelId ][ i ][ 0 ] )
                {                    
                    // A negative chance means the bonus is always granted
                    if ( stageBonuses[ levelId ][ i ][ 1 ] < 0 )
                    {
                        bonusCount = 1;
                        break;
                    }
                    else
                    {
                        if ( ( rng.nextInt() >>> 1 ) % 100 < stageBonuses[ levelId ][ i ][ 1 ] )
                        {
                            bonusCount = 1;
                            bonusRolled = true;
                            break;
                        }
                    }                    
                }
            }
        }
        leftCursor = 0;
        rightCursor = 0;
        // Six slots are copied from the fighterStats layout: hp, hand size, the three pool counts
        // and status; slot 6, the sprite id, stays behind.
        leftStats = new byte[ 6 ];
        rightStats = new byte[ 6 ];
        System.arraycopy( fighterStats[ 0 ], 0, leftStats, 0, 6 );
        System.arraycopy( fighterStats[ enemyIndex ], 0, rightStats, 0, 6 );
        // The player's hp comes from the stage rather than fighterStats, so it starts at 6 on
        // stage 0 and 10 on stage 5; the max values recorded next are the caps addHp applies to
        // heals.
        leftStats[ 0 ] = stageSetup[ levelId ][ 0 ];
        leftMaxHp = leftStats[ 0 ];
        rightMaxHp = rightStats[ 0 ];
        fillPool( 0, leftPool );
        fillPool( enemyIndex, rightPool );
        // The player's hand size also comes from the stage, the enemy's from its fighterStats row;
        // the Vector argument is only an initial capacity. leftDiscards holds one flag per player
        // slot.
        leftRow = new Vector( stageSetup[ levelId ][ 1 ] );
        rightRow = new Vector( rightStats[ 1 ] );
        leftDiscards = new byte[ stageSetup[ levelId ][ 1 ] ];
        for ( int i = 0; i < stageSetup[ levelId ][ 1 ]; ++i )
        {
            // Dealing does not check for -1 because a freshly filled pool holds at least 40 seed
            // cards, more than any hand size.
            leftRow.addElement( new Byte( pickCard( leftPool ) ) );
        }
        for ( int i = 0; i < rightStats[ 1 ]; ++i )
        {
            rightRow.addElement( new Byte( pickCard( rightPool ) ) );
        }
        owner.setAltLayer( true );
    }

    /**
     * Advances the current phase by one step; most phases count calls in phaseTicks, but the
     * discard phase stores elapsed whole seconds there.
     */
    public final void tick()
    {
        switch ( phase )
        {
            case SCENE_INTRO:
                // The post-increment tests the old value, so the intro ends on the call that sees
                // 11, the twelfth tick.
                if ( phaseTicks++ > 10 ) setPhase( SCENE_DISCARD );
                break;

            case SCENE_DISCARD:
                if ( phaseTicks < 10 )
                {
                    // The count follows wall time from phaseStart, not the tick rate; once it
                    // reaches 10, or handleKey forces it to 50, the next tick replaces the flagged
                    // cards.
                    phaseTicks = (int) ( ( System.currentTimeMillis() - phaseStart ) / 1000 );
                }
                else
                {
                    // Every flagged slot gets a fresh card from the pool before the phase moves on
                    // to the choice of the card to play.
                    for ( int i = 0; i < leftRow.size(); ++i )
                    {
                        if ( leftDiscards[ i ] != 0 )
                        {
                            leftRow.setElementAt( new Byte( pickCard( leftPool ) ), i );
                        }
                    }
                    // setPhase only resets negative cursors, so the player's cursor stays on the
                    // slot it had during discarding.
                    setPhase( SCENE_CHOOSE );
                }
                break;

            case SCENE_CHOOSE:
                // A player under a status effect skips the turn automatically
                if ( leftStats[ 5 ] != 0 && phaseTicks++ > 20 )
                {
                    setPhase( SCENE_CLASH );
                }
                break;

            case SCENE_CLASH:
                // The increment runs on every tick, so effects apply exactly once, on the call
                // that sees 16; the result is checked once phaseTicks passes 28, which leaves the
                // animation about a dozen ticks.
                if ( phaseTicks++ == 16 )
                {
                    if ( leftCursor >= 0 )
                    {
                        // The row holds card ids, and the id indexes cardStats.
                        leftCard = cardStats[ ( (Byte) leftRow.elementAt( leftCursor ) ).byteValue() ];
                    }
                    else
                    {
                        // A cursor of -1 marks a disabled side; its status 1 or 2 maps to
                        // cardStats rows 9 or 10, which have type 8 and hp delta 0.
                        leftCard = cardStats[ leftStats[ 5 ] + 8 ];
                    }
                    if ( rightCursor >= 0 )
                    {
                        rightCard = cardStats[ ( (Byte) rightRow.elementAt( rightCursor ) ).byteValue() ];
                    }
                    else
                    {
                        rightCard = cardStats[ rightStats[ 5 ] + 8 ];
                    }
                    // A status lasts one clash: it is cleared before the new effects, so a status
                    // applied below carries into the next choose phase and clash.
                    leftStats[ 5 ] = 0;
                    rightStats[ 5 ] = 0;
                    // cardStats slot 0 is the type, slot 1 the status code and slot 2 the hp
                    // delta, negative for damage; addHp adds the delta, so -2 removes two hp.
                    byte left = leftCard[ 0 ];
                    byte right = rightCard[ 0 ];
                    byte leftDamage = leftCard[ 2 ];
                    byte rightDamage = rightCard[ 2 ];
                    byte leftStatus = leftCard[ 1 ];
                    byte rightStatus = rightCard[ 1 ];
                    // Resolve the two played cards against each other
                    if ( left == CARD_MELEE_ATTACK )
                    {
                        if ( right == CARD_MELEE_ATTACK )
                        {
                            // Two melee attacks trade blows: with deltas of -1, two fighters at 6
                            // hp both end at 5.
                            addHp( leftStats, leftMaxHp, rightDamage );
                            addHp( rightStats, rightMaxHp, leftDamage );
                        }
                        else if ( right == CARD_MELEE_DEFENSE )
                        {
                        }
                        else if ( right == CARD_MAGIC_SHIELD )
                        {
                            // The shield does not stop melee, so the enemy takes the player's
                            // attack.
                            addHp( rightStats, rightMaxHp, leftDamage );
                        }
                        else if ( right == CARD_STATUS_ATTACK )
                        {
                            addHp( leftStats, leftMaxHp, rightDamage );
                            addHp( rightStats, rightMaxHp, leftDamage );
                            // A melee attack against a status attack trades damage, but only the
                            // player risks the status.
                            applyStatus( leftStats, rightStatus );
                        }
                        else
                        {
                            addHp( rightStats, rightMaxHp, leftDamage );
                        }
                    }
                    else if ( left == CARD_MELEE_DEFENSE )
                    {
                        if ( right == CARD_MELEE_ATTACK
                          || right == CARD_MELEE_DEFENSE
                          || right == CARD_MAGIC_SHIELD ) {}
                        else if ( right == CARD_STATUS_ATTACK )
                        {
                            // Defense does not stop a status attack; the player takes its damage
                            // and may get its status.
                            addHp( leftStats, leftMaxHp, rightDamage );
                            applyStatus( leftStats, rightStatus );
                        }
                        else
                        {
                            // Against any other type the enemy's own delta is applied to the
                            // enemy, so a heal of +2 raises its hp up to its max.
                            addHp( rightStats, rightMaxHp, rightDamage );
                        }
                    }
                    else if ( left == CARD_MAGIC_SHIELD )
                    {
                        if ( right == CARD_MELEE_ATTACK )
                        {
                            addHp( leftStats, leftMaxHp, rightDamage );
                        }
                        else if ( right == CARD_MELEE_DEFENSE )
                        {
                        }
                        else if ( right == CARD_MAGIC_SHIELD )
                        {
                        }
                        else if ( right == CARD_STATUS_ATTACK )
                        {
                            // The shield turns the enemy's status attack back on the enemy: its
                            // own damage and status land on it.
                            addHp( rightStats, rightMaxHp, rightDamage );
                            applyStatus( rightStats, rightStatus );
                        }
                        else
                        {
                            addHp( rightStats, rightMaxHp, rightDamage );
                        }
                    }
                    else if ( left == CARD_STATUS_ATTACK )
                    {
                        if ( right == CARD_MELEE_ATTACK )
                        {
                            addHp( leftStats, leftMaxHp, rightDamage );
                            addHp( rightStats, rightMaxHp, leftDamage );
                            applyStatus( rightStats, leftStatus );
                        }
                        else if ( right == CARD_MELEE_DEFENSE )
                        {
                            addHp( rightStats, rightMaxHp, leftDamage );
                            applyStatus( rightStats, leftStatus );
                        }
                        else if ( right == CARD_MAGIC_SHIELD )
                        {
                            // The enemy's shield turns the player's status attack back onto the
                            // player.
                            addHp( leftStats, leftMaxHp, leftDamage );
                            applyStatus( leftStats, leftStatus );
                        }
                        else if ( right == CARD_STATUS_ATTACK )
                        {
                            addHp( leftStats, leftMaxHp, rightDamage );
                            addHp( rightStats, rightMaxHp, leftDamage );
                            applyStatus( leftStats, rightStatus );
                            applyStatus( rightStats, leftStatus );
                        }
                        else
                        {
                            // Any other enemy type, a heal or a disabled turn's type 8, takes the
                            // player's damage and status.
                            addHp( rightStats, rightMaxHp, leftDamage );
                            applyStatus( rightStats, leftStatus );
                        }
                    }
                    else
                    {
                        if ( right == CARD_MELEE_ATTACK )
                        {
                            // When the player's card is a heal or a disabled turn's type 8, a
                            // melee attack lands and the player's own delta is lost.
                            addHp( leftStats, leftMaxHp, rightDamage );
                        }
                        else if ( right == CARD_MELEE_DEFENSE )
                        {
                            // Against defense or shield the player's own delta applies to the
                            // player, for example a heal of +2.
                            addHp( leftStats, leftMaxHp, leftDamage );
                        }
                        else if ( right == CARD_MAGIC_SHIELD )
                        {
                            addHp( leftStats, leftMaxHp, leftDamage );
                        }
                        else if ( right == CARD_STATUS_ATTACK )
                        {
                            addHp( leftStats, leftMaxHp, rightDamage );
                            applyStatus( leftStats, rightStatus );
                        }
                        else
                        {
                            // Both sides apply their own deltas, each capped by its own max hp.
                            addHp( rightStats, rightMaxHp, rightDamage );
                            addHp( leftStats, leftMaxHp, leftDamage );
                        }
                    }                    
                    // The clash effect is rewound here so drawAnimatedRows plays it from the start
                    // once phaseTicks passes 18.
                    uiSprites[4].setFrame( 0 );
                }
                else if ( phaseTicks > 28 )
                {
                    // Defeat is checked first, so when both sides drop to zero in the same clash
                    // the battle is lost.
                    if ( leftStats[ 0 ] <= 0 )
                    {
                        setPhase( SCENE_LOSE );
                    }
                    else if ( rightStats[ 0 ] <= 0 )
                    {
                        setPhase( SCENE_WIN );
                    }
                    else
                    {
                        // Only a played card leaves its row; a side that was disabled, with cursor
                        // -1, keeps its whole hand.
                        if ( leftCursor >= 0 )
                        {
                            leftRow.removeElementAt( leftCursor );
                        }
                        if ( rightCursor >= 0 )
                        {
                            rightRow.removeElementAt( rightCursor );
                        }
                        setPhase( SCENE_DRAW );
                    }
                }
                break;

            case SCENE_DRAW:
                // Cards are drawn only on the first draw tick; each side that played gets one card
                // back, refilling its pool from the tables once pickCard reports it empty.
                if ( phaseTicks++ == 0 )
                {
                    if ( leftCursor >= 0 )
                    {
                        byte card = pickCard( leftPool );
                        if ( card < 0 )
                        {
                            fillPool( 0, leftPool );
                            card = pickCard( leftPool );
                        }
                        leftRow.addElement( new Byte( card ) );
                    }
                    if ( rightCursor >= 0 )
                    {
                        byte card = pickCard( rightPool );
                        if ( card < 0 )
                        {
                            fillPool( enemyIndex, rightPool );
                            card = pickCard( rightPool );
                        }
                        rightRow.addElement( new Byte( card ) );
                    }
                }
                else if ( phaseTicks > 12 )
                {
                    // The check sees the incremented value, so choosing resumes on the thirteenth
                    // draw tick, after drawSlidingRows has slid the new cards in.
                    setPhase( SCENE_CHOOSE );
                }
                break;

            case SCENE_LOSE:
                // Without a confirm key the loss is reported on the 21st tick, with zeros for
                // enemy and bonus.
                if ( phaseTicks++ >= 20 )
                {
                    owner.onBattleEnd( false, 0, 0 );
                }
                break;

            case SCENE_WIN:
                // In this phase phaseTicks is advanced by render, not here, so a plain win ends
                // after 20 painted frames. A win with a rolled bonus never ends here and waits for
                // the confirm key instead.
                if ( !bonusRolled && phaseTicks >= 20 )
                {
                    owner.onBattleEnd( true, enemyIndex, bonusCount );
                }
                break;
        }
    }

    /**
     * Paints a 240 by 320 frame in layers: the owner's layer, top and bottom bars, both fighters,
     * hp pips, then the rows and messages of the current phase, and the status banners last so
     * they stay on top.
     */
    public final void render()
    {
        GameCanvas.graphics.setClip( 0, 0, 240, 320 );
        GameCanvas.graphics.setColor( 0 );
        GameCanvas.graphics.fillRect( 0, 0, 240, 320 );
        owner.drawAltLayer();
        // The full-screen clip is set again after the owner's layer has been drawn, before the
        // bars.
        GameCanvas.graphics.setClip( 0, 0, 240, 320 );
        GameCanvas.graphics.setColor( 2301510 );
        GameCanvas.graphics.fillRect( 0, 0, 240, 16 );
        GameCanvas.graphics.fillRect( 0, 296, 240, 50 );
        GameCanvas.graphics.setColor( 8355584 );
        GameCanvas.graphics.fillRect( 0, 16, 240, 2 );
        GameCanvas.graphics.fillRect( 0, 296, 240, 2 );
        fighterSprites[ 0 ].draw( GameCanvas.graphics, 86, 159, 0 );
        fighterSprites[ enemyIndex ].draw( GameCanvas.graphics, 154, 128, 0 );
        // Each hp point is half a pip, two per 15-pixel column: i >> 1 picks the column and the
        // parity picks the frame, so 7 hp draws four columns, the last half filled. The enemy's
        // pips mirror this from x 231 with the frames swapped.
        for ( int i = 0; i < leftStats[ 0 ]; ++i )
        {
            uiSprites[ 0 ].draw( GameCanvas.graphics, 9 + ( i >> 1 ) * 15, 8, i % 2 == 0 ? 0 : 1 );
        }        
        for ( int i = 0; i < rightStats[ 0 ]; ++i )
        {
            uiSprites[ 0 ].draw( GameCanvas.graphics, 231 - ( i >> 1 ) * 15, 8, i % 2 == 0 ? 1 : 0 );
        }
        switch ( phase )
        {
            case SCENE_DISCARD:
                // The countdown shows 9 minus the elapsed seconds, so 3 seconds in it shows
                // messages[ 3 ] followed by 6; from 9 seconds on the fight message replaces it.
                if ( phaseTicks < 9 )
                {
                    GameCanvas.showMessage( messages[ 3 ] + ( 9 - phaseTicks ) );
                }
                else
                {
                    GameCanvas.showMessage( messages[ 0 ] );
                }
                for ( int i = 0; i < leftRow.size(); ++i )
                {
                    byte card = ( (Byte) leftRow.elementAt( i ) ).byteValue();
                    boolean highlighted = false;
                    int posX = 15 + i * 26;
                    int posY = 281;
                    // Cards flagged for discard are drawn face down.
                    if ( leftDiscards[ i ] != 0 )
                    {
                        card = -1;
                    }
                    if ( i == leftCursor )
                    {
                        highlighted = true;
                    }
                    drawCardAt( card, posX, posY, highlighted );
                }
                for ( int i = 0; i < rightRow.size(); ++i )
                {
                    drawCardAt( ( (Byte) rightRow.elementAt( i ) ).byteValue(), 225 - i * 26, 31, false );
                }
                // Draws a small triangle at the lower right from rows 5, 3 and 1 pixels wide (x
                // runs from i to 4 - i), shifted down one pixel on odd seconds so it blinks.
                for ( int i = 0; i < 3; ++i )
                {
                    for ( int x = i; x < i + 5 - ( i << 1 ); ++x )
                    {
                        GameCanvas.graphics.fillRect( x + 234, i + 314 + phaseTicks % 2, 1, 1 );
                    }
                }
                break;

            case SCENE_CHOOSE:
                drawRows();
                break;

            case SCENE_CLASH:
                drawAnimatedRows();
                break;

            case SCENE_DRAW:
                drawSlidingRows();
                break;

            case SCENE_INTRO:
                drawIntroRows();
                break;

            case SCENE_LOSE:
                GameCanvas.showMessage( messages[ 2 ] );
                break;

            case SCENE_WIN:
                // The win message shows for the first 20 painted frames; after that the bonus
                // text, the enemy's bonus name followed by x and the count, shows only when
                // bonusRolled is set.
                if ( phaseTicks++ < 20 )
                {
                    GameCanvas.showMessage( messages[ 1 ] );
                }
                else if ( bonusRolled )
                {
                    GameCanvas.showMessage( bonusNames[ enemyIndex ] + "x" + bonusCount );
                }
                break;
        }
        if ( leftStats[ 5 ] != 0 )
        {
            drawBanner( statusNames[ leftStats[ 5 ] ], 2, 244 );
        }
        if ( rightStats[ 5 ] != 0 )
        {
            // The enemy's banner is right-aligned: its x is 240 minus the text width minus 5.
            drawBanner( statusNames[ rightStats[ 5 ] ],
                        240 - TextRenderer.SMALL_FONT.stringWidth( statusNames[ rightStats[ 5 ] ] ) - 5,
                        45 );
        }
    }

    /**
     * Acts on GameCanvas.keyCode for the current phase; it moves cursors, toggles discard flags
     * and changes phases, and only touches timing by forcing phaseTicks.
     */
    public final void handleKey()
    {
        // This key is consumed in every phase, but it only wins the battle when cheatActivated is
        // set.
        if ( GameCanvas.keyCode == CHEAT_WIN )
        {
            if ( GameCanvas.cheatActivated )
            {
                setPhase( SCENE_WIN );
            }
            return;
        }
        switch ( phase )
        {
            case SCENE_INTRO:
                switch ( GameCanvas.keyCode )
                {
                    case KEY_NUM5:
                    case KEY_FIRE:
                        setPhase( SCENE_DISCARD );
                        break;
                }
                break;

            case SCENE_DISCARD:
                // Once the discard time is over, keys are ignored while tick replaces the flagged
                // cards.
                if ( phaseTicks >= 10 )
                {
                    return;
                }
                switch ( GameCanvas.keyCode )
                {
                    case KEY_NUM5:
                    case KEY_FIRE:
                        // XOR with 1 toggles the slot's flag between 0 and 1.
                        leftDiscards[ leftCursor ] = (byte) ( leftDiscards[ leftCursor ] ^ 1 );
                        break;

                    case KEY_SKIP:
                        // Any value of 10 or more ends discarding; 50 makes the next tick skip the
                        // seconds count and replace the flagged cards at once.
                        phaseTicks = 50;
                        break;

                    case KEY_NUM4:
                    case KEY_LEFT:
                        // The cursor wraps around: with four cards, moving left from slot 0 lands
                        // on slot 3.
                        --leftCursor;
                        if ( leftCursor < 0 )
                        {
                            leftCursor = leftRow.size() - 1;
                        }
                        break;

                    case KEY_NUM6:
                    case KEY_RIGHT:
                        ++leftCursor;
                        if ( leftCursor >= leftRow.size() )
                        {
                            leftCursor = 0;
                        }
                        break;
                }
                break;

            case SCENE_CHOOSE:
                // Under a status effect only the confirm key is accepted
                if ( leftStats[ 5 ] != 0
                  && GameCanvas.keyCode != KEY_NUM5
                  && GameCanvas.keyCode != KEY_FIRE )
                {
                    return;
                }
                switch ( GameCanvas.keyCode )
                {
                    case KEY_NUM4:
                    case KEY_LEFT:
                        --leftCursor;
                        if ( leftCursor < 0 )
                        {
                            leftCursor = leftRow.size() - 1;
                        }
                        break;

                    case KEY_NUM6:
                    case KEY_RIGHT:
                        ++leftCursor;
                        if ( leftCursor >= leftRow.size() )
                        {
                            leftCursor = 0;
                        }
                        break;

                    case KEY_NUM5:
                    case KEY_FIRE:
                        // Confirm is also how a disabled player moves on; setPhase then sets the
                        // player's cursor to -1 so no card is played.
                        setPhase( SCENE_CLASH );
                        break;
                }
                break;

            case SCENE_LOSE:
                switch ( GameCanvas.keyCode )
                {
                    case KEY_NUM5:
                    case KEY_FIRE:
                        owner.onBattleEnd( false, 0, 0 );
                        break;
                }
                break;

            case SCENE_WIN:
                switch ( GameCanvas.keyCode )
                {
                    case KEY_NUM5:
                    case KEY_FIRE:
                        // On a win with a rolled bonus the first confirm before the bonus message
                        // jumps straight to it; the next confirm ends the battle.
                        if ( bonusRolled && phaseTicks < 20 )
                        {
                            phaseTicks = 20;
                            break;
                        }
                        // Reports the win with the enemy and bonusCount, which is -1 when no bonus
                        // was granted.
                        owner.onBattleEnd( true, enemyIndex, bonusCount );
                        break;
                }
                break;
        }
    }    
    
    /**
     * Draws both rows at rest, the player's along y 281 from x 15 rightward and the enemy's along
     * y 31 from x 225 leftward, 26 pixels apart; a disabled side's whole row is drawn face down.
     */
    private void drawRows()
    {
        for ( int i = 0; i < leftRow.size(); ++i )
        {
            int posX = 15 + i * 26;
            int posY = 281;
            if ( leftStats[ 5 ] != 0 )
            {
                drawCardAt( -1, posX, posY, false );
                continue;
            }
            boolean highlighted = false;
            byte typeId = ( (Byte) leftRow.elementAt( i ) ).byteValue();
            if ( i == leftCursor )
            {
                highlighted = true;
            }
            drawCardAt( typeId, posX, posY, highlighted );
        }
        for ( int i = 0; i < rightRow.size(); ++i )
        {
            int posX = 225 - i * 26;
            int posY = 31;
            if ( rightStats[ 5 ] != 0 )
            {
                drawCardAt( -1, posX, posY, false );
                continue;
            }
            drawCardAt( ( (Byte) rightRow.elementAt( i ) ).byteValue(), posX, posY, false );
        }
    }

    /**
     * Moves each side's played card to the centre by phaseTicks squared, the player's up toward y
     * 184 and the enemy's down toward 136. After tick 16 both jitter by rng.nextInt() % 3, which
     * can be -2 to 2, and settle by a halving offset: at tick 18 the player's card sits at 184 + (
     * -24 >> 2 ) = 178.
     */
    private void drawAnimatedRows()
    {
        for ( int i = 0; i < leftRow.size(); ++i )
        {
            byte typeId = ( (Byte) leftRow.elementAt( i ) ).byteValue();
            int posX = 15 + i * 26;
            int posY = 281;
            if ( i == leftCursor )
            {
                // At tick 9 the card is at 281 - 81 = 200; at tick 10 the value 181 passes 184 and
                // is clamped to the centre.
                posY = 281 - phaseTicks * phaseTicks;
                if ( phaseTicks > 16 )
                {
                    posX = 120 + rng.nextInt() % 3;
                    posY = 184 + ( -24 >> phaseTicks - 16 );
                }
                else if ( posY < 184 )
                {
                    posX = 120;
                    posY = 184;
                }
            }
            drawCardAt( typeId, posX, posY, false );
        }
        for ( int i = 0; i < rightRow.size(); ++i )
        {
            byte typeId = ( (Byte) rightRow.elementAt( i ) ).byteValue();
            int posX = 225 - i * 26;
            int posY = 31;
            if ( i == rightCursor )
            {
                posY = 31 + phaseTicks * phaseTicks;
                if ( phaseTicks > 16 )
                {
                    posX = 120 + rng.nextInt() % 3;
                    posY = 136 + ( 24 >> phaseTicks - 16 );
                }
                else if ( posY > 136 )
                {
                    posX = 120;
                    posY = 136;
                }
            }
            drawCardAt( typeId, posX, posY, false );
        }
        // The clash effect is drawn after tick 18 and moves on one frame per render.
        if ( phaseTicks > 18 )
        {
            uiSprites[ 4 ].draw( GameCanvas.graphics, 120, 160, 0 );
            uiSprites[ 4 ].nextFrame();
        }
    }

    /**
     * Slides each side's newest card, the last in its row, into its slot; the player's comes from
     * x 240 leftward and the enemy's from x 0 rightward. A side with cursor -1 drew nothing, so
     * nothing slides. Example: slot 3 sits at x 93, at tick 10 the card is at 240 - 100 = 140, and
     * at tick 13 the value 71 has passed the slot, so it is drawn at 93.
     */
    private void drawSlidingRows()
    {
        for ( int i = 0; i < leftRow.size(); ++i )
        {
            byte typeId = ( (Byte) leftRow.elementAt( i ) ).byteValue();
            int posX = 15 + i * 26;
            int posY = 281;
            int slideX;
            if ( i == leftRow.size() - 1
              && leftCursor >= 0
              && ( slideX = 240 - phaseTicks * phaseTicks ) > posX )
            {
                posX = slideX;
            }
            drawCardAt( typeId, posX, posY, false );
        }
        for ( int i = 0; i < rightRow.size(); ++i )
        {
            byte typeId = ( (Byte) rightRow.elementAt( i ) ).byteValue();
            int posX = 225 - i * 26;
            int posY = 31;
            int slideX;
            if ( i == rightRow.size() - 1
              && rightCursor >= 0
              && ( slideX = phaseTicks * phaseTicks ) < posX )
            {
                posX = slideX;
            }
            drawCardAt( typeId, posX, posY, false );
        }
    }

    /**
     * Slides whole rows in with no clamp: the player's at x = 240 - t * t + 26 * i and the enemy's
     * at x = t * t - 26 * i, so at tick 11 the player's first card is at 119.
     */
    private void drawIntroRows()
    {
        for ( int i = 0; i < leftRow.size(); ++i )
        {
            drawCardAt( ( (Byte) leftRow.elementAt( i ) ).byteValue(), 240 - phaseTicks * phaseTicks + i * 26, 281, false );
        }
        for ( int i = 0; i < rightRow.size(); ++i )
        {
            drawCardAt( ( (Byte) rightRow.elementAt( i ) ).byteValue(), phaseTicks * phaseTicks - i * 26, 31, false );
        }
    }

    /**
     * Every phase change goes through here: it zeroes phaseTicks and runs the entry step of the
     * new phase.
     */
    private void setPhase( byte newPhase )
    {
        phaseTicks = 0;
        phase = newPhase;
        switch ( phase )
        {
            case SCENE_INTRO:
                return;

            case SCENE_DISCARD:
                // The discard countdown in tick measures from this time.
                phaseStart = System.currentTimeMillis();
                return;

            case SCENE_CHOOSE:
                // A cursor of -1 left by a disabled turn is moved back to slot 0 so that choosing
                // and drawing have a valid slot.
                if ( leftCursor < 0 )
                {
                    leftCursor = 0;
                }
                if ( rightCursor < 0 )
                {
                    rightCursor = 0;
                }
                return;

            case SCENE_CLASH:
                if ( leftStats[ 5 ] != 0 )
                {
                    leftCursor = -1;
                }
                // The enemy picks a card: at random, or by priority while the player is disabled
                if ( rightStats[ 5 ] != 0 )
                {
                    rightCursor = -1;
                }
                else if ( leftStats[ 5 ] == 0 )
                {
                    // With neither side disabled, the enemy plays a random card.
                    rightCursor = ( rng.nextInt() >>> 1 ) % rightRow.size();
                }
                else if ( rightStats[ 0 ] < rightMaxHp )
                {
                    // While the player is disabled and the enemy is below max hp, it tries a heal,
                    // then any status attack, then melee, and only then a random card.
                    rightCursor = indexOfType( rightRow, CARD_HEAL );
                    if ( rightCursor < 0 )
                    {
                        rightCursor = indexOfType( rightRow, CARD_STATUS_ATTACK );
                        if ( rightCursor < 0 )
                        {
                            rightCursor = indexOfType( rightRow, CARD_MELEE_ATTACK );
                            if ( rightCursor < 0 )
                            {
                                rightCursor = ( rng.nextInt() >>> 1 ) % rightRow.size();
                            }
                        }
                    }
                }
                else
                {
                    // At full hp the heal is skipped, starting with a status attack.
                    rightCursor = indexOfType( rightRow, CARD_STATUS_ATTACK );
                    if ( rightCursor < 0 )
                    {
                        rightCursor = indexOfType( rightRow, CARD_MELEE_ATTACK );
                        if ( rightCursor < 0 )
                        {
                            rightCursor = ( rng.nextInt() >>> 1 ) % rightRow.size();
                        }
                    }
                }
                return;

            case SCENE_DRAW:
                return;

            case SCENE_LOSE:
            case SCENE_WIN:
                // Statuses are cleared at the end so no banner stays on the result screen, and the
                // music is stopped.
                leftStats[ 5 ] = 0;
                rightStats[ 5 ] = 0;
                MusicPlayer.stop();
                return;
        }
    }
    
    /**
     * Builds the sprite tables from the static ids: card icons from cardStats slot 3, the UI
     * sprites from uiSpriteIds, and the fighters from fighterStats slot 6. By their use, uiSprites
     * 0 to 4 are the hp pip, card frame, highlight, card back and clash effect.
     */
    private void loadSprites()
    {
        cardIcons = new Sprite[ cardStats.length ];
        for ( int i = 0; i < cardStats.length; ++i )
        {
            cardIcons[ i ] = GameCanvas.loader.getFrame( cardStats[ i ][ 3 ] );
        }
        uiSprites = new Sprite[ uiSpriteIds.length ];
        for ( int i = 0; i < uiSpriteIds.length; ++i )
        {
            uiSprites[ i ] = GameCanvas.loader.getFrame( uiSpriteIds[ i ] );
            uiSprites[ i ].setLooping( true );
        }
        uiSprites[ 4 ].setLooping( false );
        fighterSprites = new Sprite[ fighterStats.length ];
        for ( int i = 0; i < fighterStats.length; ++i )
        {
            fighterSprites[ i ] = GameCanvas.loader.getFrame( fighterStats[ i ][ 6 ] );
            fighterSprites[ i ].setLooping( true );
        }
    }  
    
    /**
     * Empties the pool, then adds as many random picks from the seed list and from the extra list
     * as fighterStats slots 2 and 3 say, plus slot 4 copies of card 8. The player uses the stage's
     * lists instead of its own fighter's. Example: fighter 1 gets 50 of card 0, 40 of card 1 and
     * 10 of card 8, 100 cards in all.
     */
    private void fillPool( int actorIdx, Vector pool )
    {
        pool.removeAllElements();
        byte cardCount = fighterStats[ actorIdx ][ 2 ];
        byte doubleCount = fighterStats[ actorIdx ][ 3 ];
        byte healCount = fighterStats[ actorIdx ][ 4 ];
        byte[] weights = rightSeeds[ actorIdx ];
        byte[] boosts = rightExtras[ actorIdx ];
        if ( actorIdx == 0 )
        {
            weights = leftSeeds[ stage ];
            boosts = leftExtras[ stage ];
        }
        for ( int i = 0; i < cardCount; ++i )
        {
            pool.addElement( new Byte( weights[ ( rng.nextInt() >>> 1 ) % weights.length ] ) );
        }
        for ( int i = 0; i < doubleCount; ++i )
        {
            pool.addElement( new Byte( boosts[ ( rng.nextInt() >>> 1 ) % boosts.length ] ) );
        }
        for ( int i = 0; i < healCount; ++i )
        {
            pool.addElement( new Byte( (byte) 8 ) );
        }
    }

    /**
     * Removes and returns a random card id, or -1 when the pool is empty, which the draw phase
     * answers by refilling the pool.
     */
    private byte pickCard( Vector pool )
    {
        if ( pool.isEmpty() )
        {
            return -1;
        }
        int idx = ( rng.nextInt() >>> 1 ) % pool.size();
        byte typeId = ( (Byte) pool.elementAt( idx ) ).byteValue();
        pool.removeElementAt( idx );
        return typeId;
    }

    /**
     * Draws the card frame, then the back for a negative id or the icon for a card id. A
     * highlighted face-up card also prints its name in the bottom bar at x 2, y 298, and each draw
     * moves the highlight one frame on.
     */
    private void drawCardAt( int typeId, int posX, int posY, boolean highlighted )
    {
        uiSprites[ 1 ].draw( GameCanvas.graphics, posX, posY, 0 );
        // A negative id draws a face-down card
        if ( typeId < 0 )
        {
            uiSprites[ 3 ].draw( GameCanvas.graphics, posX, posY, 0 );
            if ( highlighted )
            {
                uiSprites[ 2 ].draw( GameCanvas.graphics, posX, posY, 0 );
                uiSprites[ 2 ].nextFrame();
            }
            return;
        }
        if ( highlighted )
        {
            GameCanvas.graphics.setColor( 13150805 );
            TextRenderer.setFont( TextRenderer.SMALL_FONT, 0 );
            TextRenderer.drawText( GameCanvas.graphics, cardNames[ typeId ], 2, 298, 0 );
            uiSprites[ 2 ].draw( GameCanvas.graphics, posX, posY, 0 );
            uiSprites[ 2 ].nextFrame();
        }
        cardIcons[ typeId ].draw( GameCanvas.graphics, posX, posY, 0 );
    }

    /**
     * Boxes the text in a rectangle 4 pixels wider than the text and 22 high, with the text inset
     * by 2 and 1.
     */
    private static void drawBanner( String text, int posX, int posY )
    {
        GameCanvas.graphics.setColor( 2301510 );
        GameCanvas.graphics.fillRect( posX, posY, TextRenderer.getTextWidth( text ) + 4, 22 );
        GameCanvas.graphics.setColor( 13150805 );
        GameCanvas.graphics.drawRect( posX, posY, TextRenderer.getTextWidth( text ) + 4, 22 );
        GameCanvas.graphics.setColor( 7594495 );
        TextRenderer.setFont( TextRenderer.SMALL_FONT, 0 );
        TextRenderer.drawText( GameCanvas.graphics, text, posX + 2, posY + 1, 0 );
    }

    /**
     * Turns a card's status code into a fighter status by chance: code 5 sets status 2 on a roll
     * below 80 and code 4 sets status 1 on a roll below 40, so a roll of 79 freezes and 80 does
     * not. Other codes leave the status unchanged.
     */
    private void applyStatus( byte[] actor, byte status )
    {
        switch ( status )
        {
            case STATUS_FREEZE:
                if ( ( rng.nextInt() >>> 1 ) % 100 < 80 )
                {
                    actor[ 5 ] = 2;
                }
                break;

            case STATUS_DIZZY:
                if ( ( rng.nextInt() >>> 1 ) % 100 < 40 )
                {
                    actor[ 5 ] = 1;
                }
                break;
        }
    }

    /**
     * Hp is capped at maxHp but has no lower bound, so it can go below zero, which tick treats as
     * defeat.
     */
    private static void addHp( byte[] actor, byte maxHp, byte delta )
    {
        actor[ 0 ] += delta;
        if ( actor[ 0 ] > maxHp )
        {
            actor[ 0 ] = maxHp;
        }
    }

    /**
     * Returns the first slot whose card has the given type, or -1 if none; type 3 matches any of
     * cards 3 to 7.
     */
    private static int indexOfType( Vector row, int typeId )
    {
        for ( int i = 0; i < row.size(); ++i )
        {
            byte cardIdx = ( (Byte) row.elementAt( i ) ).byteValue();
            if ( cardStats[ cardIdx ][ 0 ] == typeId )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * One of the SCENE_ constants, changed only through setPhase.
     */
    private byte phase;
    /**
     * Counts ticks in most phases, rendered frames in the win phase and elapsed seconds in
     * discard, where the skip key forces it to 50.
     */
    private int phaseTicks;
    /**
     * The selected slot in each row; -1 means that side plays no card this clash because it is
     * disabled.
     */
    private int leftCursor;
    private int rightCursor;
    private int enemyIndex;
    private int stage;
    /**
     * -1 for no bonus, 1 when granted.
     */
    private int bonusCount;
    /**
     * Set only when a bonus was won on a chance roll; it holds the win screen until a confirm.
     */
    private boolean bonusRolled;
    private byte leftMaxHp;
    private byte rightMaxHp;
    /**
     * Laid out as hp, hand size, seed, extra and heal pool counts, then status: 0 normal, 1 dizzy,
     * 2 frozen.
     */
    private byte[] leftStats;
    private byte[] rightStats;
    private byte[] leftCard;
    private byte[] rightCard;
    /**
     * One 0 or 1 flag per player slot; a slot flagged 1 is swapped for a new card when discarding
     * ends.
     */
    private byte[] leftDiscards;
    private long phaseStart;
    private Random rng;
    private MapScene owner;
    /**
     * Pools are the remaining cards to draw from; rows are the hands, holding Byte card ids.
     */
    private Vector leftPool;
    private Vector rightPool;
    private Vector leftRow;
    private Vector rightRow;
    private Sprite[] cardIcons;
    private Sprite[] uiSprites;
    private Sprite[] fighterSprites;

    // Per stage: {player hp, hand size}
    private static final byte[][] stageSetup = new byte[][] {{6, 3}, {8, 3}, {8, 4}, {8, 4}, {8, 5}, {10, 5}, {10, 5}, {10, 5}, {10, 6}, {10, 6}};
    /**
     * Per stage, the fighter indexes into fighterStats from which one enemy is picked at random.
     */
    private static final byte[][] stageEnemies = new byte[][] {{1}, {1, 2}, {3, 4}, {1, 2, 4}, {1, 2, 5}, {5, 6}, new byte[0], {7, 8}, {7, 8}, {9}};
    // Per stage: {enemy, bonus chance in percent, negative for always}
    private static final byte[][][] stageBonuses = new byte[][][] {{{1, -1}}, {{2, 60}}, {{3, -1}, {4, -1}}, null, {{5, 50}}, {{6, 40}}, null, null, null, {{9, -1}}};
    /**
     * Per stage, the card ids the player's pool draws its seed cards from.
     */
    private static final byte[][] leftSeeds = new byte[][] {{0}, {0, 3}, {0, 3}, {0, 3, 4}, {0, 3, 4}, {0, 3, 4}, {0, 3, 4}, {0, 3, 4, 5}, {0, 3, 4, 5, 6}, {0, 3, 4, 5, 6}};
    /**
     * Per stage, the card ids for the player's extra cards.
     */
    private static final byte[][] leftExtras = new byte[][] {{1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}};
    /**
     * Per fighter, the enemy's seed card ids; the player's pool uses leftSeeds instead.
     */
    private static final byte[][] rightSeeds = new byte[][] {{0}, {0}, {0, 4}, {0, 3}, {0, 4}, {0, 3}, {0, 5}, {0, 6}, {3, 6}, {3, 4, 5, 6}};
    private static final byte[][] rightExtras = new byte[][] {{1}, {1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}};
    // Per fighter: {hp, hand size, seed cards, extra cards, heal cards, status, sprite id}
    private static final byte[][] fighterStats = new byte[][] {
{6, 6, 50, 30, 20, 0, 6},
{6, 3, 50, 40, 10, 0, 10},
{8, 3, 40, 50, 10, 0, 12},
{6, 3, 60, 40, 0, 0, 10},
{8, 3, 60, 40, 0, 0, 12},
{10, 4, 70, 0, 30, 0, 11},
{10, 5, 50, 30, 20, 0, 13},
{10, 5, 50, 30, 20, 0, 14},
{10, 5, 50, 30, 20, 0, 16},
{12, 6, 70, 15, 15, 0, 15}};
    // Per card: {type, status, hp delta, sprite id}
    private static final byte[][] cardStats = new byte[][] {
{0, 0, -1, 40},
{1, 1, 0, 41},
{2, 2, 0, 46},
{3, 3, -2, 42},
{3, 4, -2, 43},
{3, 5, -2, 45},
{3, 6, -3, 44},
{3, 7, -4, 44},
{8, 8, 2, 47},
{8, 9, 0, 47},
{8, 10, 0, 47}};
    /**
     * Indexed by card id for the name shown under a highlighted card.
     */
    private static final String[] cardNames = new String[] {"Ближняя атака", "Защита от рукопашных атак", "Волшебный щит", "Удар магии", "Удар Бамбука", "Удар льда", "Ярость", "Волшебный щит", "Восстановление жизни"};
    /**
     * Fight, win and death messages, and the prefix of the discard countdown.
     */
    private static final String[] messages = new String[] {"Бой!", "Победа!", "Ты умер", "Битва через"};
    /**
     * Indexed by the status value in stats slot 5.
     */
    private static final String[] statusNames = new String[] {"Нормальный", "Головокружение", "Заморозка"};
    /**
     * Indexed by enemy index for the bonus message.
     */
    private static final String[] bonusNames = new String[] {null, null, "Крылья жука", null, null, "Нога Кабана", "Яйца Сороконожки", null};
    private static final short[] uiSpriteIds = new short[] {48, 38, 49, 39, 50};
    
    /**
     * Card types, matched against slot 0 of cardStats.
     */
    private static final byte CARD_MELEE_ATTACK = 0;
    private static final byte CARD_MELEE_DEFENSE = 1;
    private static final byte CARD_MAGIC_SHIELD = 2;
    private static final byte CARD_STATUS_ATTACK = 3;    
    private static final byte CARD_HEAL = 8;
    /**
     * Status codes, matched against slot 1 of cardStats in applyStatus.
     */
    private static final byte STATUS_DIZZY = 4;
    private static final byte STATUS_FREEZE = 5;    
    /**
     * Phases held in phase; each phase has its own case in tick, render, handleKey and setPhase.
     */
    private static final byte SCENE_INTRO = 0;
    private static final byte SCENE_DISCARD = 1;
    private static final byte SCENE_CHOOSE = 2;
    private static final byte SCENE_CLASH = 3;
    private static final byte SCENE_DRAW = 4;
    private static final byte SCENE_LOSE = 5;
    private static final byte SCENE_WIN = 6;
    private static final int CHEAT_WIN = 48;
    /**
     * Key codes compared with GameCanvas.keyCode; the three numeric keys equal the character codes
     * of 4, 5 and 6.
     */
    private static final int KEY_LEFT = 3;
    private static final int KEY_RIGHT = 4;
    private static final int KEY_FIRE = 5;
    private static final int KEY_SKIP = 7;
    private static final int KEY_NUM4 = 52;
    private static final int KEY_NUM5 = 53;
    private static final int KEY_NUM6 = 54;
}
