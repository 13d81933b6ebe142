/*
 * Measures how a FAST codec handles a fixed set of FIX order, quote, market-data and
 * security-status messages. testSizes encodes each sample once and prints its byte count and a hex
 * dump, while testPerf times encoding and then decoding of each sample after an untimed warm-up.
 * Static factory methods build the samples, and setHdr fills the session header for one of two
 * directions. One codec built in the constructor serves both tests, so its dictionary state
 * carries from one to the next; encode and testPerf each reset the global MsgSeqNum entry to 0
 * before they encode.
 */
package se.fennevik.fixt.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastCodecFactory;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fix.Util;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.MDEntryIncr;
import se.fennevik.fix.messages.MarketDataIncrementalRefresh;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.OrderCancelReplaceRequest;
import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.SecurityStatus;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.enumeration.CorporateAction;
import se.fennevik.fix.messages.enumeration.DisplayMethod;
import se.fennevik.fix.messages.enumeration.DisplayWhen;
import se.fennevik.fix.messages.enumeration.DueToRelated;
import se.fennevik.fix.messages.enumeration.ExecType;
import se.fennevik.fix.messages.enumeration.FinancialStatus;
import se.fennevik.fix.messages.enumeration.InViewOfCommon;
import se.fennevik.fix.messages.enumeration.LotType;
import se.fennevik.fix.messages.enumeration.MDEntryType;
import se.fennevik.fix.messages.enumeration.MDUpdateAction;
import se.fennevik.fix.messages.enumeration.OrdStatus;
import se.fennevik.fix.messages.enumeration.QuoteResponseLevel;
import se.fennevik.fix.messages.enumeration.QuoteStatus;
import se.fennevik.fix.messages.enumeration.SecurityIDSource;
import se.fennevik.fix.messages.enumeration.SecurityTradingStatus;
import se.fennevik.fix.messages.enumeration.Side;
import se.fennevik.fix.messages.enumeration.TimeInForce;

public class BenchMark {
  /**
   * Inbound samples are sent from this comp and sub ID to TARGET_COMP_ID; setHdr swaps the roles
   * for outbound samples, moving the sub ID to the target side.
   */
  private static final String SENDER_COMP_ID = "ORG-1";
  private static final String SENDER_SUB_ID = "username";
  private static final String TARGET_COMP_ID = "NGM";
  /**
   * Used as the SecurityID of every sample, on the message itself or on each market-data entry,
   * always paired with the MarketplaceAssignedIdentifier source.
   */
  private static final String ORDERBOOK_ID = "1234";
  /**
   * The single codec that testSizes and testPerf share; its dictionaries keep state between calls,
   * which is why MsgSeqNum is reset before each encoding run.
   */
  private FastCodec codec;
  /**
   * Holds the bytes of one encoded message for testSizes; encode clears it before each use, so it
   * never holds more than the latest message.
   */
  private ByteArrayOutputStream bout;
  /**
   * Writes into bout and is used only by encode; testPerf uses its own stream pair over a
   * ByteBuffer instead.
   */
  private FastOutputStream fastOut;
  
  public BenchMark() {
    // The factory is given its app types, templates and template ID mapping from Util before
    // createFastCodec is called, so the codec is built with all three in place.
    final FastCodecFactory factory = new FastCodecFactory();
    
    factory.setAppTypes(Util.createAppTypes());
    factory.setTemplates(Util.getDefaultTemplates());
    factory.setTidMapping(Util.getDefaultTidMapping());
    
    codec = factory.createFastCodec();
    bout = new ByteArrayOutputStream();
    fastOut = new FastOutputStream(bout);
  }
  /**
   * Encodes each sample once through encode and prints its size and hex bytes via dump, labelling
   * each dump with the name at the same index in messageTypes.
   */
  public void testSizes() throws IOException {
    // Kept parallel to messageTypes: entry i here is printed under name i there, so both arrays
    // must keep the same order and length, or the labels drift or the loop runs past the end of
    // messageTypes.
    final StandardHeader[] messages = {
        createNewOrderSingle_simple(),
        createNOSExecRpt_simple(),
        createNOSExecRpt_simple2(),
        createNewOrderSingle_iceberg(),
        createNOSExecRpt_iceberg(),
        createNOSExecRpt_iceberg2(),
        createOrderCancelReplace_simple(),
        createOCRExecRpt_simple(),
        createQuote(),
        createQuoteStatusReport(),
        createMDIncr_ord_delnew_notused(),
        createMDIncr_ord_new(),
        createMDIncr_ord_del(),
        createMDIncr_quote_new(),
        createMDIncr_quote_delnew_notused(),
        createSecurityStatus_open(),
        createSecurityStatus_halt()
    };
    
    final String[] messageTypes = {
        "NewOrderSingle_simple",
        "NOSExecRpt_simple",
        "NOSExecRpt_simple2",
        "NewOrderSingle_iceberg",
        "NOSExecRpt_iceberg",
        "NOSExecRpt_iceberg2",
        "OrderCancelReplace_simple",
        "OCRExecRpt_simple",
        "Quote",
        "QuoteStatusReport",
        "MDIncr_ord_delnew_notused",
        "MDIncr_ord_new",
        "MDIncr_ord_del",
        "MDIncr_quote_new",
        "MDIncr_quote_delnew_notused",
        "SecurityStatus_open",
        "SecurityStatus_halt"
    };
    
    // Each dump call resets the sequence number and the dictionary through encode, so the printed
    // sizes do not depend on which samples came earlier.
    for(int i = 0; i < messages.length; ++i) {
      System.out.println("*** " + messageTypes[i] + " ***");
      dump(messages[i]);
    }
  }
  
  /**
   * For each sample, encodes it warmup plus iterations times into one shared buffer, times only
   * the last iterations calls, then decodes the same number of messages back from that buffer and
   * times the last iterations decodes the same way.
   */
  public void testPerf() throws IOException {
    // Built again here, in the same order as in testSizes, so the samples are fresh objects; this
    // method overwrites their MsgSeqNum on every encode.
    final StandardHeader[] messages = {
        createNewOrderSingle_simple(),
        createNOSExecRpt_simple(),
        createNOSExecRpt_simple2(),
        createNewOrderSingle_iceberg(),
        createNOSExecRpt_iceberg(),
        createNOSExecRpt_iceberg2(),
        createOrderCancelReplace_simple(),
        createOCRExecRpt_simple(),
        createQuote(),
        createQuoteStatusReport(),
        createMDIncr_ord_delnew_notused(),
        createMDIncr_ord_new(),
        createMDIncr_ord_del(),
        createMDIncr_quote_new(),
        createMDIncr_quote_delnew_notused(),
        createSecurityStatus_open(),
        createSecurityStatus_halt()
    };
    
    final String[] messageTypes = {
        "NewOrderSingle_simple",
        "NOSExecRpt_simple",
        "NOSExecRpt_simple2",
        "NewOrderSingle_iceberg",
        "NOSExecRpt_iceberg",
        "NOSExecRpt_iceberg2",
        "OrderCancelReplace_simple",
        "OCRExecRpt_simple",
        "Quote",
        "QuoteStatusReport",
        "MDIncr_ord_delnew_notused",
        "MDIncr_ord_new",
        "MDIncr_ord_del",
        "MDIncr_quote_new",
        "MDIncr_quote_delnew_notused",
        "SecurityStatus_open",
        "SecurityStatus_halt"
    };
    
    // Warm-up calls run the same code as the timed loop but fall outside the nanoTime window, so
    // only the later iterations count toward the reported average.
    final int warmup = 100*1000;
    final int iterations = 1000*1000;
    
    // Room for an average of 200 bytes per encoded message: 200 × 1,100,000 = 220,000,000 bytes.
    // If the encodings of one sample ran past that, buf.put would throw BufferOverflowException.
    final ByteBuffer buf = ByteBuffer.allocate(200*(warmup+iterations)); 
    
    // Sends each byte from the codec straight into buf, one put per byte.
    final OutputStream os = new OutputStream() {
      
      @Override
      public void write(int i) throws IOException {
        buf.put((byte)i);
      }
    };
    final FastOutputStream fos = new FastOutputStream(os);
    
    // Reads back from the same buf. Masking with 0xFF turns a negative byte such as -85 into 171,
    // the 0 to 255 range that InputStream.read must return. Reading past the buffer's limit throws
    // BufferUnderflowException and never returns -1.
    final InputStream is = new InputStream() {
      
      @Override
      public int read() throws IOException {
        return 0xFF & buf.get();
      }
    };
    final FastInputStream fis = new FastInputStream(is);
    
    for(int j = 0; j < messages.length; ++j) {
      // Sets position to 0 and limit to capacity, so each sample's run starts writing at the front
      // of the buffer and overwrites the previous sample's bytes.
      buf.clear();
      System.out.println("*** " + messageTypes[j] + " ***");
      final StandardHeader msg = messages[j];
      
      // Starts the codec's global MsgSeqNum entry from 0 for every sample, while the loop below
      // numbers the messages 1, 2, 3 and so on.
      codec.setDictionaryValue("global", "MsgSeqNum", 0L);
      // Keeps counting across both loops: warm-up messages take numbers 1 to 100,000 and timed
      // messages take 100,001 to 1,100,000, so every encoded message has a distinct, rising
      // MsgSeqNum.
      long msgSeqNum = 1;
      for(int i = 0; i < warmup; ++i) {
        msg.setMsgSeqNum(msgSeqNum++);
        codec.encodeMessage(msg, fos);
      }
      
      long startTime = System.nanoTime();
      for(int i = 0; i < iterations; ++i) {
        msg.setMsgSeqNum(msgSeqNum++);
        codec.encodeMessage(msg, fos);
      }
      long endTime = System.nanoTime();
      long encodeTime = endTime - startTime;
      
      // Turns total nanoseconds into microseconds per message: for example, 500,000,000 ns over
      // 1,000,000 iterations gives 0.001 × 500,000,000 / 1,000,000 = 0.5 us.
      double encodeTimeMsg = 0.001 * encodeTime / iterations;
      System.out.println("encode time: " + encodeTimeMsg + " us");
      
      
      // Sets the limit to the number of bytes written and moves the position back to 0, so the
      // InputStream reads exactly what the encode loops produced, from the first message on.
      buf.flip();
      // Decodes the messages in the order they were encoded; the warm-up and timed loops together
      // read warmup plus iterations messages, the same count that was encoded above.
      for(int i = 0; i < warmup; ++i) {
        codec.decodeMessage(fis);
      }
      
      startTime = System.nanoTime();
      for(int i = 0; i < iterations; ++i) {
        codec.decodeMessage(fis);
      }
      endTime = System.nanoTime();
      long decodeTime = endTime - startTime;
      
      // Same conversion as the encode figure, nanoseconds to microseconds per decoded message.
      double decodeTimeMsg = 0.001 * decodeTime / iterations;
      System.out.println("decode time: " + decodeTimeMsg + " us");
    }
  }
  
  /**
   * Drops the references to the codec and streams; any later call to encode, and so to testSizes,
   * would then throw NullPointerException.
   */
  public void dispose() {
    codec = null;
    bout = null;
    fastOut = null;
  }
  
  /**
   * Maps a value from 0 to 15 to its uppercase hex digit and anything else to '?'. Callers pass
   * only a masked nibble, so the fallback is not reached from dump.
   */
  private static char hex(byte b) throws NumberFormatException {
    switch(b) {
      case 0: return '0';
      case 1: return '1';
      case 2: return '2';
      case 3: return '3';
      case 4: return '4';
      case 5: return '5';
      case 6: return '6';
      case 7: return '7';
      case 8: return '8';
      case 9: return '9';
      case 10: return 'A';
      case 11: return 'B';
      case 12: return 'C';
      case 13: return 'D';
      case 14: return 'E';
      case 15: return 'F';
    }
    
    return '?';
  }
  
  /**
   * Sets MsgSeqNum to 1 and SendingTime to the current clock in milliseconds, then fills the comp
   * and sub IDs. Inbound puts SENDER_COMP_ID and SENDER_SUB_ID on the sender side with
   * TARGET_COMP_ID as target; outbound mirrors this, with the sub ID on the target side.
   */
  private static void setHdr(StandardHeader msg, boolean inbound) {
    msg.setMsgSeqNum(1);
    msg.setSendingTime(System.currentTimeMillis());
    
    if(inbound) {
      msg.setSenderCompID(SENDER_COMP_ID);
      msg.setSenderSubID(SENDER_SUB_ID);
      msg.setTargetCompID(TARGET_COMP_ID);
    } else {
      msg.setTargetCompID(SENDER_COMP_ID);
      msg.setTargetSubID(SENDER_SUB_ID);
      msg.setSenderCompID(TARGET_COMP_ID);
    }
  }
  
  /**
   * Encodes one message into a fresh byte array. The sequence number and the dictionary entry are
   * reset first, so each sample encodes from the same starting state whatever was encoded before
   * it.
   */
  private byte[] encode(StandardHeader msg) throws IOException {
    msg.setMsgSeqNum(1);
    codec.setDictionaryValue("global", "MsgSeqNum", 0L);
    // Empties bout so the returned array holds only this message and no bytes from an earlier
    // call.
    bout.reset();
    try {
      codec.encodeMessage(msg, fastOut);
      // Pushes any bytes fastOut still holds through to bout before toByteArray copies them out.
      fastOut.flush();
    } catch(IOException e) {
      // Prints the failure and rethrows it unchanged, so the caller still sees the IOException.
      e.printStackTrace();
      throw e;
    }
    
    return bout.toByteArray();
  }
  
  private void dump(StandardHeader msg) throws IOException {
    final byte[] data = encode(msg);
    // Element 1 of a fresh stack trace is the method that called dump, so its name is printed
    // above the sizes.
    System.out.println(new Exception().getStackTrace()[1].getMethodName());
    // data.length counts only the bytes written by the codec; the four extra block-size bytes are
    // mentioned in the text and are not part of the array.
    System.out.println("size: " + data.length + " (+ 4 bytes block size)");
    System.out.println("msg: " + msg);
    System.out.println("hex:");
    for(int i = 0; i < data.length; ++i) {
      final byte b = data[i];
      // Shifting a byte sign-extends it, so the mask is needed: for 0xAB, held as -85, (b>>4) &
      // 0xF gives 0xA and b & 0xF gives 0xB, printed as "AB".
      System.out.print(hex((byte)((b>>4) & 0xF)));
      System.out.print(hex((byte)(b & 0xF)));
      
      // Breaks the line after every sixteenth byte; for example i = 15 gives (15+1) % 16 == 0, and
      // every other byte is followed by a space.
      if(((i+1) % 16) == 0) {
        System.out.println();
      } else {
        System.out.print(' ');
      }
    }
    System.out.println();
    System.out.println();
  }
  
  /**
   * A plain limit buy order at 65.5 for 10000 units, with a session time-in-force; the iceberg and
   * replace samples reuse these same values.
   */
  private static NewOrderSingle createNewOrderSingle_simple() {
    final NewOrderSingle msg = new NewOrderSingle();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSide(Side.Buy);
    msg.setPrice(new BigDecimal("65.5"));
    // "1E4" is 10000 with a negative scale; the samples use this exponent form for whole
    // quantities throughout.
    msg.setOrderQty(new BigDecimal("1E4"));
    msg.setClOrdID("12345678");
    msg.setTransactTime(System.currentTimeMillis());
    msg.setTimeInForce(TimeInForce.Session);
    msg.setAccount("12345678");
    
    setHdr(msg, true);
    
    return msg;
  }

  /**
   * The report for the simple order just accepted: status New, nothing filled, so LeavesQty equals
   * the full 10000 and CumQty is zero.
   */
  private static StandardHeader createNOSExecRpt_simple() {
    final ExecutionReport msg = new ExecutionReport();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSide(Side.Buy);
    msg.setPrice(new BigDecimal("65.5"));
    msg.setOrderQty(new BigDecimal("1E4"));
    msg.setClOrdID("12345678");
    msg.setTransactTime(System.currentTimeMillis());
    msg.setTimeInForce(TimeInForce.Session);
    msg.setAccount("12345678");
    msg.setOrderID("1234-ABCDE");
    msg.setOrdStatus(OrdStatus.New);
    msg.setLeavesQty(new BigDecimal("1E4"));
    msg.setCumQty(BigDecimal.ZERO);
    msg.setExecType(ExecType.New);
    msg.setExecID("1234-ABCDE");
    msg.setLotType(LotType.RoundLot);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * A trade report on the same order: CumQty 4000 plus LeavesQty 6000 adds up to the OrderQty of
   * 10000, and AvgPx gives the average price of the 4000 filled.
   */
  private static StandardHeader createNOSExecRpt_simple2() {
    final ExecutionReport msg = new ExecutionReport();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSide(Side.Buy);
    msg.setPrice(new BigDecimal("65.5"));
    msg.setOrderQty(new BigDecimal("1E4"));
    msg.setClOrdID("12345678");
    msg.setTransactTime(System.currentTimeMillis());
    msg.setTimeInForce(TimeInForce.Session);
    msg.setAccount("12345678");
    msg.setOrderID("1234-ABCDE");
    msg.setOrdStatus(OrdStatus.PartiallyFilled);
    msg.setCumQty(new BigDecimal("4E3"));
    msg.setLeavesQty(new BigDecimal("6E3"));
    msg.setAvgPx(new BigDecimal("65.24"));
    msg.setExecType(ExecType.Trade);
    msg.setExecID("1234-ABCDE");
    msg.setLotType(LotType.RoundLot);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * The simple order plus iceberg fields: 1000 of the 10000 are displayed, and a further 1000 are
   * shown each time the displayed part is used up, as set by DisplayWhen Exhaust.
   */
  private static StandardHeader createNewOrderSingle_iceberg() {
    final NewOrderSingle msg = new NewOrderSingle();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSide(Side.Buy);
    msg.setPrice(new BigDecimal("65.5"));
    msg.setOrderQty(new BigDecimal("1E4"));
    msg.setDisplayQty(new BigDecimal("1E3"));
    msg.setRefreshQty(new BigDecimal("1E3"));
    msg.setDisplayMethod(DisplayMethod.New);
    msg.setDisplayWhen(DisplayWhen.Exhaust);
    msg.setClOrdID("12345678");
    msg.setTransactTime(System.currentTimeMillis());
    msg.setTimeInForce(TimeInForce.Session);
    msg.setAccount("12345678");
    
    setHdr(msg, true);
    
    return msg;
  }
  
  private static StandardHeader createNOSExecRpt_iceberg() {
    final ExecutionReport msg = new ExecutionReport();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSide(Side.Buy);
    msg.setPrice(new BigDecimal("65.5"));
    msg.setOrderQty(new BigDecimal("1E4"));
    msg.setDisplayQty(new BigDecimal("1E3"));
    msg.setRefreshQty(new BigDecimal("1E3"));
    msg.setDisplayMethod(DisplayMethod.New);
    msg.setDisplayWhen(DisplayWhen.Exhaust);
    msg.setClOrdID("12345678");
    msg.setTransactTime(System.currentTimeMillis());
    msg.setTimeInForce(TimeInForce.Session);
    msg.setAccount("12345678");
    msg.setOrderID("1234-ABCDE");
    msg.setOrdStatus(OrdStatus.New);
    // Nothing is filled yet, so LeavesQty is the full OrderQty of 10000, as in the non-iceberg
    // report; the DisplayQty of 1000 is only the part shown.
    msg.setLeavesQty(new BigDecimal("1E4"));
    msg.setCumQty(BigDecimal.ZERO);
    msg.setExecID("1234-ABCDE");
    msg.setExecType(ExecType.New);
    msg.setLotType(LotType.RoundLot);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * Partial fill of the iceberg order, with the same 4000 filled and 6000 left as in the simple
   * trade report, plus the iceberg display fields.
   */
  private static StandardHeader createNOSExecRpt_iceberg2() {
    final ExecutionReport msg = new ExecutionReport();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSide(Side.Buy);
    msg.setPrice(new BigDecimal("65.5"));
    msg.setOrderQty(new BigDecimal("1E4"));
    msg.setDisplayQty(new BigDecimal("1E3"));
    msg.setRefreshQty(new BigDecimal("1E3"));
    msg.setDisplayMethod(DisplayMethod.New);
    msg.setDisplayWhen(DisplayWhen.Exhaust);
    msg.setClOrdID("12345678");
    msg.setTransactTime(System.currentTimeMillis());
    msg.setTimeInForce(TimeInForce.Session);
    msg.setAccount("12345678");
    msg.setOrderID("1234-ABCDE");
    msg.setOrdStatus(OrdStatus.PartiallyFilled);
    msg.setCumQty(new BigDecimal("4E3"));
    msg.setLeavesQty(new BigDecimal("6E3"));
    msg.setAvgPx(new BigDecimal("65.24"));
    msg.setExecID("1234-ABCDE");
    msg.setExecType(ExecType.Trade);
    msg.setLotType(LotType.RoundLot);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * Replaces the simple order; OrigClOrdID and ClOrdID carry the same value, and every other field
   * matches the original order.
   */
  private static StandardHeader createOrderCancelReplace_simple() {
    final OrderCancelReplaceRequest msg = new OrderCancelReplaceRequest();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSide(Side.Buy);
    msg.setPrice(new BigDecimal("65.5"));
    msg.setOrderQty(new BigDecimal("1E4"));
    msg.setOrigClOrdID("12345678");
    msg.setClOrdID("12345678");
    msg.setTransactTime(System.currentTimeMillis());
    msg.setTimeInForce(TimeInForce.Session);
    msg.setAccount("12345678");
    
    setHdr(msg, true);
    
    return msg;
  }
  
  /**
   * Acknowledges the replace with ExecType Replaced while OrdStatus stays New, since nothing has
   * been filled.
   */
  private static StandardHeader createOCRExecRpt_simple() {
    final ExecutionReport msg = new ExecutionReport();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSide(Side.Buy);
    msg.setPrice(new BigDecimal("65.5"));
    msg.setOrderQty(new BigDecimal("1E4"));
    msg.setOrigClOrdID("12345678");
    msg.setClOrdID("12345678");
    msg.setTransactTime(System.currentTimeMillis());
    msg.setTimeInForce(TimeInForce.Session);
    msg.setAccount("12345678");
    msg.setOrderID("1234-ABCDE");
    msg.setOrdStatus(OrdStatus.New);
    msg.setLeavesQty(new BigDecimal("1E4"));
    msg.setCumQty(BigDecimal.ZERO);
    msg.setExecID("1234-ABCDE");
    msg.setExecType(ExecType.Replaced);
    msg.setLotType(LotType.RoundLot);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * A two-sided quote with a bid of 65.5 and an offer of 66, each for 80000, asking for every
   * quote to be acknowledged.
   */
  private static StandardHeader createQuote() {
    final Quote msg = new Quote();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setBidPx(new BigDecimal("65.5"));
    msg.setTotalBidSize(new BigDecimal("8E4"));
    msg.setOfferPx(new BigDecimal("66"));
    msg.setTotalOfferSize(new BigDecimal("8E4"));
    msg.setTransactTime(System.currentTimeMillis());
    msg.setQuoteMsgID("1234");
    msg.setOrigQuoteMsgID("1234");
    msg.setQuoteResponseLevel(QuoteResponseLevel.AcknowledgeAllQuotes);
    msg.setAccount("12345678");
    
    setHdr(msg, true);
    
    return msg;
  }
  
  /**
   * The accepted-quote report, carrying the same prices and sizes as the quote together with the
   * IDs of the bid and offer entries.
   */
  private static StandardHeader createQuoteStatusReport() {
    final QuoteStatusReport msg = new QuoteStatusReport();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setBidPx(new BigDecimal("65.5"));
    msg.setTotalBidSize(new BigDecimal("8E4"));
    msg.setOfferPx(new BigDecimal("66"));
    msg.setTotalOfferSize(new BigDecimal("8E4"));
    msg.setTransactTime(System.currentTimeMillis());
    msg.setQuoteID("1234-ABCDE");
    msg.setQuoteMsgID("1234");
    msg.setOrigQuoteMsgID("1234");
    msg.setAccount("12345678");
    msg.setBidSize(new BigDecimal("8E4"));
    msg.setOfferSize(new BigDecimal("8E4"));
    msg.setQuoteStatus(QuoteStatus.Accepted);
    msg.setBidMDEntryID("1234-ABCDE");
    msg.setOfferMDEntryID("1234-ABCDE");
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * One refresh holding two entries, a bid delete followed by a bid new with the same entry ID, so
   * the encoded message holds a repeated group of two.
   */
  private static StandardHeader createMDIncr_ord_delnew_notused() {
    final MarketDataIncrementalRefresh msg = new MarketDataIncrementalRefresh();
    final List<MDEntryIncr> entries = new LinkedList<MDEntryIncr>(); 
    msg.setMDEntries(entries);
    MDEntryIncr entry = null;
    
    // del
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Bid);
    entry.setMDUpdateAction(MDUpdateAction.Delete);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    // new
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Bid);
    entry.setMDUpdateAction(MDUpdateAction.New);
    entry.setMDEntryBuyer("ORG");
    entry.setMDEntryPx(new BigDecimal("65.5"));
    entry.setMDEntrySize(new BigDecimal("1E4"));
    entry.setLotType(LotType.RoundLot);
    entry.setMDEntryPositionNo(1);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * A single new bid entry at book position 1, the same entry as the second half of the
   * delete-and-new sample.
   */
  private static StandardHeader createMDIncr_ord_new() {
    final MarketDataIncrementalRefresh msg = new MarketDataIncrementalRefresh();
    final List<MDEntryIncr> entries = new LinkedList<MDEntryIncr>(); 
    msg.setMDEntries(entries);
    MDEntryIncr entry = null;
    
    // new
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Bid);
    entry.setMDUpdateAction(MDUpdateAction.New);
    entry.setMDEntryBuyer("ORG");
    entry.setMDEntryPx(new BigDecimal("65.5"));
    entry.setMDEntrySize(new BigDecimal("1E4"));
    entry.setLotType(LotType.RoundLot);
    entry.setMDEntryPositionNo(1);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * A single bid delete, which carries only the identifying fields and no price, size or party.
   */
  private static StandardHeader createMDIncr_ord_del() {
    final MarketDataIncrementalRefresh msg = new MarketDataIncrementalRefresh();
    final List<MDEntryIncr> entries = new LinkedList<MDEntryIncr>(); 
    msg.setMDEntries(entries);
    MDEntryIncr entry = null;
    
    // del
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Bid);
    entry.setMDUpdateAction(MDUpdateAction.Delete);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * One new bid and one new offer in a single refresh, each naming its own party field:
   * MDEntryBuyer for the bid and MDEntrySeller for the offer.
   */
  private static StandardHeader createMDIncr_quote_new() {
    final MarketDataIncrementalRefresh msg = new MarketDataIncrementalRefresh();
    final List<MDEntryIncr> entries = new LinkedList<MDEntryIncr>(); 
    msg.setMDEntries(entries);
    MDEntryIncr entry = null;
    
    // new bid
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Bid);
    entry.setMDUpdateAction(MDUpdateAction.New);
    entry.setMDEntryBuyer("ORG");
    entry.setMDEntryPx(new BigDecimal("65.5"));
    entry.setMDEntrySize(new BigDecimal("1E4"));
    entry.setLotType(LotType.RoundLot);
    entry.setMDEntryPositionNo(1);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    // new ask
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Offer);
    entry.setMDUpdateAction(MDUpdateAction.New);
    entry.setMDEntrySeller("ORG");
    entry.setMDEntryPx(new BigDecimal("65"));
    entry.setMDEntrySize(new BigDecimal("1E4"));
    entry.setLotType(LotType.RoundLot);
    entry.setMDEntryPositionNo(1);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * Deletes of both sides followed by new entries for both sides, four entries in one refresh, the
   * largest market-data sample here.
   */
  private static StandardHeader createMDIncr_quote_delnew_notused() {
    final MarketDataIncrementalRefresh msg = new MarketDataIncrementalRefresh();
    final List<MDEntryIncr> entries = new LinkedList<MDEntryIncr>(); 
    msg.setMDEntries(entries);
    MDEntryIncr entry = null;
    
    // remove bid
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Bid);
    entry.setMDUpdateAction(MDUpdateAction.Delete);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    // remove ask
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Offer);
    entry.setMDUpdateAction(MDUpdateAction.Delete);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    // new bid
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Bid);
    entry.setMDUpdateAction(MDUpdateAction.New);
    entry.setMDEntryBuyer("ORG");
    entry.setMDEntryPx(new BigDecimal("65.5"));
    entry.setMDEntrySize(new BigDecimal("1E4"));
    entry.setLotType(LotType.RoundLot);
    entry.setMDEntryPositionNo(1);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    // new ask
    entry = new MDEntryIncr();
    entry.setSecurityID(ORDERBOOK_ID);
    entry.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    entry.setMDEntryID("1234-ABCDE");
    entry.setMDEntryType(MDEntryType.Offer);
    entry.setMDUpdateAction(MDUpdateAction.New);
    entry.setMDEntrySeller("ORG");
    entry.setMDEntryPx(new BigDecimal("65"));
    entry.setMDEntrySize(new BigDecimal("1E4"));
    entry.setLotType(LotType.RoundLot);
    entry.setMDEntryPositionNo(1);
    entry.setTransactTime(System.currentTimeMillis());
    entries.add(entry);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * The smallest sample: just the security and its Open trading status.
   */
  private static StandardHeader createSecurityStatus_open() {
    final SecurityStatus msg = new SecurityStatus();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSecurityTradingStatus(SecurityTradingStatus.Open);
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * A trading halt with the extra status fields set; CorporateAction and FinancialStatus each take
   * an EnumSet, here holding one value apiece, and HaltReason is passed as null.
   */
  private static StandardHeader createSecurityStatus_halt() {
    final SecurityStatus msg = new SecurityStatus();
    
    msg.setSecurityID(ORDERBOOK_ID);
    msg.setSecurityIDSource(SecurityIDSource.MarketplaceAssignedIdentifier);
    msg.setSecurityTradingStatus(SecurityTradingStatus.TradingHalt);
    msg.setCorporateAction(EnumSet.of(CorporateAction.ExDividend));
    msg.setDueToRelated(DueToRelated.Related);
    msg.setInViewOfCommon(InViewOfCommon.Related);
    msg.setHaltReason(null);
    msg.setFinancialStatus(EnumSet.of(FinancialStatus.UnderObservation));
    
    setHdr(msg, false);
    
    return msg;
  }
  
  /**
   * Runs the size dump before the timing runs on the same instance, so the printed sizes are taken
   * before the million-message loops have changed the codec's state.
   */
  public static void main(String[] args) throws Exception {
    BenchMark main = new BenchMark();
    
    main.testSizes();
    main.testPerf();
    
  }

}
