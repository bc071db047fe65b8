/*
 * Builds a demo wallet screen entirely in code, switching between a home page, a pay-code page, a
 * receive-code page and a wallet page inside one activity. The only state is page, method and
 * receiveAmount. Every click handler changes one of them and then calls render, which throws away
 * the toolbar and body views and rebuilds both from scratch. The pay and receive pages encode a
 * payload marked as local-only into a QR code, and the pay page also gets a Code 128 barcode. The
 * three fields are saved in onSaveInstanceState and read back in initViews before the first
 * render.
 */
package com.selsatec.chat.logic.more;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.king.zxing.util.CodeUtils;

import java.math.BigDecimal;

public class PaymentDemoActivity extends ActivityRoot {
  /**
   * Page ids. render and renderToolbar treat any value other than HOME and WALLET as a code page,
   * so PAY and RECEIVE share renderCode and differ only by checks on page.
   */
  private static final int HOME = 0;
  private static final int PAY = 1;
  private static final int RECEIVE = 2;
  private static final int WALLET = 3;
  /**
   * Fixed ARGB colours; CREAM is used only as the receive page background.
   */
  private static final int GREEN = Color.rgb(7, 174, 104);
  private static final int TEXT = Color.rgb(35, 38, 42);
  private static final int MUTED = Color.rgb(151, 155, 162);
  private static final int GRAY = Color.rgb(245, 246, 247);
  private static final int CREAM = Color.rgb(250, 247, 237);
  
  private LinearLayout content;
  private FrameLayout toolbar;
  /**
   * Current page, changed only through navigate or restored state; any change needs a render call
   * to show.
   */
  private int page = HOME;
  /**
   * Index of the chosen payment option: 0 is balance, 1 is bank. It matches the order of the
   * choices array in showMethodDialog.
   */
  private int method;
  /**
   * Empty means no fixed amount. Otherwise it is a two-decimal plain string written only by
   * showAmountDialog, for example "12.50".
   */
  private String receiveAmount = "";

  @Override
  protected void initViews(Bundle savedInstanceState) {
    customeTitleBarResId = R.id.payment_demo_title;
    setContentView(R.layout.payment_demo);
    View root = findViewById(R.id.payment_demo_root);
    // Pads the root by the system bar insets so content is not drawn under the status or
    // navigation bar. The insets are returned unconsumed, so children still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    // Asks for an insets pass so the padding is applied right away.
    ViewCompat.requestApplyInsets(root);
    content = findViewById(R.id.payment_content); toolbar = findViewById(R.id.wallet_toolbar);
    // Keys and defaults must match onSaveInstanceState; on a first launch there is no bundle and
    // the field initialisers stay.
    if (savedInstanceState != null) { page = savedInstanceState.getInt("page", HOME); method = savedInstanceState.getInt("method", 0); receiveAmount = savedInstanceState.getString("amount", ""); }
    render();
  }

  /**
   * Rebuilds the whole screen from the three state fields, so views and old click handlers never
   * outlive a state change.
   */
  private void render() {
    // The root and the toolbar get the same colour so the toolbar blends into the page: cream on
    // the receive page, gray elsewhere.
    content.removeAllViews(); findViewById(R.id.payment_demo_root).setBackgroundColor(page == RECEIVE ? CREAM : GRAY); toolbar.setBackgroundColor(page == RECEIVE ? CREAM : GRAY);
    renderToolbar();
    // The else branch covers both PAY and RECEIVE.
    if (page == HOME) renderHome(); else if (page == WALLET) renderWallet(); else renderCode();
    ((android.widget.ScrollView)findViewById(R.id.wallet_scroll)).scrollTo(0, 0);
  }

  private void renderToolbar() {
    // Title by page; any page other than HOME, PAY and RECEIVE falls through to the personal
    // wallet title.
    toolbar.removeAllViews(); int title = page == HOME ? R.string.wallet_home_short : page == PAY ? R.string.wallet_pay : page == RECEIVE ? R.string.wallet_receive : R.string.wallet_personal;
    TextView heading = label(getString(title), 18, TEXT); heading.setGravity(Gravity.CENTER); heading.setTypeface(null, Typeface.BOLD);
    FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The 64dp side margins keep the centred title clear of the 54dp back button and the 64dp
    // bills button while staying centred.
    titleParams.leftMargin = dp(64); titleParams.rightMargin = dp(64); toolbar.addView(heading, titleParams);
    // The on-screen back arrow goes through doBackLogic, so it behaves exactly like the system
    // back key.
    WalletIconView back = new WalletIconView(this, "back", TEXT); back.setPadding(dp(15), dp(15), dp(15), dp(15)); back.setContentDescription(getString(R.string.wallet_back_accessibility)); clickable(back, this::doBackLogic);
    toolbar.addView(back, new FrameLayout.LayoutParams(dp(54), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
    // A bills shortcut is shown only on the wallet page and opens the empty-bills message.
    if (page == WALLET) { TextView bills = label(getString(R.string.wallet_bills), 14, TEXT); bills.setGravity(Gravity.CENTER); clickable(bills, () -> message(R.string.wallet_bills, R.string.wallet_empty_bills)); toolbar.addView(bills, new FrameLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END)); }
  }

  private void renderHome() {
    // A bottom margin of 0 makes card use its 16dp default.
    LinearLayout shortcuts = card(GREEN, 0); shortcuts.setOrientation(LinearLayout.HORIZONTAL); shortcuts.setGravity(Gravity.CENTER_VERTICAL); shortcuts.setPadding(dp(12), dp(30), dp(12), dp(30));
    shortcuts.addView(homeShortcut("pay", R.string.wallet_pay, () -> navigate(PAY)), weighted());
    // A 1dp by 58dp separator in 20 percent white (alpha 0x33) between the two equally weighted
    // shortcuts.
    View split = new View(this); split.setBackgroundColor(0x33FFFFFF); shortcuts.addView(split, new LinearLayout.LayoutParams(dp(1), dp(58)));
    shortcuts.addView(homeShortcut("receive", R.string.wallet_receive, () -> navigate(RECEIVE)), weighted()); content.addView(shortcuts);
    LinearLayout personal = card(0xFFFFFFFF, 18); row(personal, "wallet", R.string.wallet_personal, null, () -> navigate(WALLET)); content.addView(personal);
    LinearLayout others = card(0xFFFFFFFF, 0);
    // The divider starts 54dp from the left edge and, because it is indented, ends 18dp from the
    // right.
    row(others, "bank", R.string.wallet_bank, null, () -> message(R.string.wallet_bank, R.string.wallet_empty_cards)); divider(others, 54);
    row(others, "bill", R.string.wallet_bills, null, () -> message(R.string.wallet_bills, R.string.wallet_empty_bills)); content.addView(others);
  }

  /**
   * Stacks a 38dp icon above a white label and makes the whole column one click target.
   */
  private LinearLayout homeShortcut(String icon, int title, Runnable action) {
    LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); item.addView(new WalletIconView(this, icon, 0xFFFFFFFF), new LinearLayout.LayoutParams(dp(38), dp(38)));
    TextView text = label(getString(title), 17, 0xFFFFFFFF); text.setGravity(Gravity.CENTER); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(16); item.addView(text, params);
    clickable(item, action); return item;
  }

  private void renderCode() {
    // Shared body for the pay and receive pages; receive decides the title, text sizes, spacing
    // and the actions shown under the code.
    boolean receive = page == RECEIVE; LinearLayout panel = card(0xFFFFFFFF, 0); panel.setPadding(dp(24), dp(28), dp(24), dp(18));
    if (receive) { TextView receiveTitle = centered(getString(R.string.wallet_receive), 19, TEXT); receiveTitle.setTypeface(null, Typeface.BOLD); panel.addView(receiveTitle); space(panel, 20); }
    panel.addView(centered(getString(receive ? R.string.wallet_receive_hint : R.string.wallet_pay_hint), receive ? 14 : 17, TEXT));
    // The big amount line appears only after an amount has been set.
    if (receive && !receiveAmount.isEmpty()) { space(panel, 24); TextView amount = centered(getString(R.string.wallet_currency, receiveAmount), 38, TEXT); amount.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); panel.addView(amount); }
    // Example: receive with amount "12.50" gives "LOCAL_ONLY_NOT_PAYABLE|RECEIVE|CNY|12.50", and
    // with no amount the string ends in a bare "|". Pay encodes "balance" for method 0 and
    // "unlinked_card" for any other value.
    String payload = receive ? "LOCAL_ONLY_NOT_PAYABLE|RECEIVE|CNY|" + receiveAmount : "LOCAL_ONLY_NOT_PAYABLE|PAY|" + (method == 0 ? "balance" : "unlinked_card");
    // Only the pay page gets a barcode, placed above the QR code.
    if (!receive) { space(panel, 30); addBarcode(panel, payload); }
    space(panel, receive ? 24 : 16); addQrCode(panel, payload, receive ? R.string.wallet_receive : R.string.wallet_pay); space(panel, receive ? 24 : 22);
    if (receive) {
      // Two equal-width text actions with a fixed 24dp "|" between them. Clearing empties the
      // amount and rebuilds the page, which also drops the amount line and the amount from the QR
      // payload.
      LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER); textAction(actions, R.string.wallet_set_amount, this::showAmountDialog); TextView divider = label("|", 14, 0xFFD8DAD8); divider.setGravity(Gravity.CENTER); actions.addView(divider, new LinearLayout.LayoutParams(dp(24), dp(48))); textAction(actions, R.string.wallet_clear_amount, () -> { receiveAmount = ""; render(); }); panel.addView(actions);
    } else {
      // A full-width divider, then the method row. Because page is PAY here, row draws a "down"
      // glyph instead of the chevron.
      divider(panel, 0); row(panel, "wallet", method == 0 ? R.string.wallet_balance : R.string.wallet_bank_option, null, this::showMethodDialog);
      TextView hint = centered(getString(R.string.wallet_method), 12, MUTED); panel.addView(hint);
    }
    content.addView(panel);
  }

  private void addQrCode(LinearLayout panel, String payload, int description) {
    ImageView qr = new ImageView(this); qr.setContentDescription(getString(description)); qr.setAdjustViewBounds(true);
    // The side is the screen width minus 116dp, clamped to 120dp to 224dp. With density 1 and a
    // width of 360px, available is 244, so size is 224; with a width of 200px, available is 84, so
    // size is 120.
    int available = getResources().getDisplayMetrics().widthPixels - dp(116); int size = Math.min(dp(224), Math.max(dp(120), available));
    // The bitmap is generated at the same pixel size as the view's layout params, so it is shown
    // without scaling.
    qr.setImageBitmap(CodeUtils.createQRCode(payload, size, null)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size); params.gravity = Gravity.CENTER_HORIZONTAL; panel.addView(qr, params);
  }

  private void addBarcode(LinearLayout panel, String payload) {
    // An encoding failure does not abort the page; the catch below puts a muted error label where
    // the barcode would go.
    try {
      // At most 244dp wide, and otherwise the screen width less 112dp.
      int width = Math.min(dp(244), getResources().getDisplayMetrics().widthPixels - dp(112));
      int height = dp(64);
      BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.CODE_128, width, height);
      int[] pixels = new int[width * height];
      // Copies the matrix into a row-major ARGB array at index y * width + x. With width 244,
      // pixel (3, 1) lands at 247.
      for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
      Bitmap barcode = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
      ImageView barcodeView = new ImageView(this); barcodeView.setImageBitmap(barcode); barcodeView.setContentDescription(getString(R.string.wallet_barcode));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.gravity = Gravity.CENTER_HORIZONTAL; panel.addView(barcodeView, params);
    } catch (WriterException | IllegalArgumentException ex) { panel.addView(centered(getString(R.string.payment_code_error), 13, MUTED)); }
  }

  /**
   * A static wallet view: the balance is always shown as 0.00, the bank row is labelled as
   * unlinked, and the recent-bills card always shows its empty state.
   */
  private void renderWallet() {
    LinearLayout balance = card(0xFFFFFFFF, 0); balance.setGravity(Gravity.CENTER_HORIZONTAL); balance.setPadding(dp(24), dp(34), dp(24), dp(34));
    balance.addView(new WalletIconView(this, "wallet", GREEN), new LinearLayout.LayoutParams(dp(40), dp(40))); space(balance, 14); balance.addView(centered(getString(R.string.wallet_balance), 16, TEXT)); space(balance, 22);
    TextView amount = centered(getString(R.string.wallet_currency, "0.00"), 42, TEXT); amount.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); balance.addView(amount); content.addView(balance);
    // The bank card uses a darker gray fill and passes a detail text, so its row shows the
    // unlinked label before the chevron.
    LinearLayout banks = card(0xFFECEEF0, 0); row(banks, "bank", R.string.wallet_bank, getString(R.string.wallet_unlinked), () -> message(R.string.wallet_bank, R.string.wallet_empty_cards)); content.addView(banks);
    LinearLayout bills = card(0xFFFFFFFF, 0); bills.setPadding(dp(18), dp(20), dp(18), dp(28)); bills.addView(label(getString(R.string.wallet_recent_bills), 16, TEXT)); space(bills, 32);
    WalletIconView emptyIcon = new WalletIconView(this, "empty", 0xFFD3D7DC); LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(dp(50), dp(50)); emptyParams.gravity = Gravity.CENTER_HORIZONTAL; bills.addView(emptyIcon, emptyParams);
    space(bills, 14); bills.addView(centered(getString(R.string.wallet_empty_bills), 13, MUTED)); content.addView(bills);
  }

  private void showMethodDialog() {
    String[] choices = {getString(R.string.wallet_balance), getString(R.string.wallet_bank_option)};
    // The current method is pre-checked. Picking an item stores its index directly, closes the
    // dialog and re-renders; cancel leaves method unchanged.
    new AlertDialog.Builder(this).setTitle(R.string.wallet_method).setSingleChoiceItems(choices, method, (dialog, choice) -> { method = choice; dialog.dismiss(); render(); }).setNegativeButton(R.string.wallet_cancel, null).show();
  }

  private void showAmountDialog() {
    // A decimal number keyboard, at most 8 characters, prefilled with the current amount so it can
    // be edited.
    EditText input = new EditText(this); input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) }); input.setSingleLine(true); input.setHint(R.string.payment_amount_label); input.setText(receiveAmount); input.setPadding(dp(24), dp(20), dp(24), dp(20));
    // The positive button gets a null listener here and a real one after show(), because getButton
    // returns the button only once the dialog is shown. The direct listener keeps the dialog open
    // on bad input, where a builder listener would always dismiss it.
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.wallet_set_amount).setView(input).setPositiveButton(R.string.wallet_confirm, null).setNegativeButton(R.string.wallet_cancel, null).create(); dialog.show();
    // The pattern allows 1 to 5 integer digits and an optional 1 or 2 decimals, which already caps
    // the value at 99999.99. The signum check rejects "0" and "0.00". With at most two decimals,
    // setScale(2) never needs rounding, so "7.5" becomes "7.50".
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { String value = input.getText().toString().trim(); if (!value.matches("[0-9]{1,5}(\\.[0-9]{1,2})?")) { input.setError(getString(R.string.payment_amount_error)); return; } BigDecimal amount = new BigDecimal(value); if (amount.signum() <= 0 || amount.compareTo(new BigDecimal("99999.99")) > 0) { input.setError(getString(R.string.payment_amount_error)); return; } receiveAmount = amount.setScale(2).toPlainString(); dialog.dismiss(); render(); });
  }

  /**
   * A plain info dialog with one confirm button and no action.
   */
  private void message(int title, int text) { new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(R.string.wallet_confirm, null).show(); }
  /**
   * The single way to switch pages; it always redraws.
   */
  private void navigate(int target) { page = target; render(); }

  /**
   * Rounded 12dp vertical card filling the width. A bottomMargin of 0 means 16dp, so a card never
   * ends up with no gap below it.
   */
  private LinearLayout card(int color, int bottomMargin) {
    LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); GradientDrawable shape = new GradientDrawable();
    shape.setColor(color); shape.setCornerRadius(dp(12)); card.setBackground(shape);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(bottomMargin == 0 ? 16 : bottomMargin); card.setLayoutParams(params); return card;
  }

  /**
   * Full-width text with font padding turned off so the dp spacing around it is exact.
   */
  private TextView label(String text, int sp, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(color); view.setIncludeFontPadding(false); view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return view; }
  private TextView centered(String text, int sp, int color) { TextView view = label(text, sp, color); view.setGravity(Gravity.CENTER); return view; }

  /**
   * A clickable list row: a 24dp icon (green only for "wallet"), a title taking the spare width,
   * an optional detail when detail is non-null, and a trailing glyph.
   */
  private void row(LinearLayout parent, String icon, int title, String detail, Runnable action) {
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(18), dp(8), dp(18), dp(8)); row.setMinimumHeight(dp(68));
    row.addView(new WalletIconView(this, icon, icon.equals("wallet") ? GREEN : TEXT), new LinearLayout.LayoutParams(dp(24), dp(24)));
    TextView text = label(getString(title), 16, TEXT); LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); textParams.leftMargin = dp(14); row.addView(text, textParams);
    if (detail != null) { TextView detailText = label(detail, 13, MUTED); row.addView(detailText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
    // The glyph depends on the page at build time: "down" on the pay page, "chevron" everywhere
    // else.
    WalletIconView chevron = new WalletIconView(this, page == PAY ? "down" : "chevron", 0xFFB6BAC0); LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(18), dp(18)); chevronParams.leftMargin = dp(10); row.addView(chevron, chevronParams);
    clickable(row, action); parent.addView(row);
  }

  /**
   * Weight 1 with zero width, so actions added to the same parent split its width evenly; 48dp
   * minimum height.
   */
  private void textAction(LinearLayout parent, int title, Runnable action) { TextView item = centered(getString(title), 14, GREEN); item.setMinHeight(dp(48)); clickable(item, action); parent.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); }
  /**
   * Resolves the theme's selectableItemBackground into a foreground for touch feedback and makes
   * the view focusable so it can be reached without touch.
   */
  private void clickable(View view, Runnable action) { TypedValue value = new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true); view.setForeground(getDrawable(value.resourceId)); view.setOnClickListener(unused -> action.run()); view.setFocusable(true); }
  /**
   * An invisible 1px-wide view used only for its dp height.
   */
  private void space(LinearLayout parent, int dpHeight) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dpHeight))); }
  /**
   * Light 1dp line; the right margin is 18dp only when the line is indented, so a 0 start gives a
   * full-width line.
   */
  private void divider(LinearLayout parent, int startPadding) { View line = new View(this); line.setBackgroundColor(0xFFF0F1F2); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)); params.leftMargin = dp(startPadding); params.rightMargin = dp(startPadding > 0 ? 18 : 0); parent.addView(line, params); }
  private LinearLayout.LayoutParams weighted() { return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); }
  /**
   * Rounds dp to pixels with the screen density; at density 2.75, 16dp becomes 44px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Back from any page other than home first returns to home, and only back from home reaches the
   * base class handling.
   */
  @Override protected void doBackLogic() { if (page != HOME) { navigate(HOME); } else { super.doBackLogic(); } }
  /**
   * Writes the same keys that initViews reads back.
   */
  @Override protected void onSaveInstanceState(Bundle outState) { outState.putInt("page", page); outState.putInt("method", method); outState.putString("amount", receiveAmount); super.onSaveInstanceState(outState); }
}
