package ak.im.res;

import ak.im.R;

/**
 * Dimension ids of R.
 */
public final class DimenRes {
    public static final int bot_menu_divider_height = R.dimen.bot_menu_divider_height;
    public static final int bot_menu_l_r_padding = R.dimen.bot_menu_l_r_padding;
    public static final int bot_menu_txt_size = R.dimen.bot_menu_txt_size;
    public static final int chat_bar_circle_icon_width = R.dimen.chat_bar_circle_icon_width;
    public static final int chat_item_timestamp_min_h = R.dimen.chat_item_timestamp_min_h;
    public static final int chat_item_timestamp_offsetX = R.dimen.chat_item_timestamp_offsetX;
    public static final int divider_margin_right = R.dimen.divider_margin_right;
    public static final int empty_download_drawable_top_margin = R.dimen.empty_download_drawable_top_margin;
    public static final int empty_download_drawable_txt_padding = R.dimen.empty_download_drawable_txt_padding;
    public static final int folder_preview_item_divider_ml = R.dimen.folder_preview_item_divider_ml;
    public static final int folder_preview_item_divider_mr = R.dimen.folder_preview_item_divider_mr;
    public static final int img_avatar_width = R.dimen.img_avatar_width;
    public static final int label_item_ml = R.dimen.label_item_ml;
    public static final int label_item_mr = R.dimen.label_item_mr;
    public static final int open_file_bottom_layout_height = R.dimen.open_file_bottom_layout_height;
    public static final int open_file_item_height = R.dimen.open_file_item_height;
    public static final int pen_color_select_item_wh = R.dimen.pen_color_select_item_wh;
    public static final int pen_color_unselect_item_wh = R.dimen.pen_color_unselect_item_wh;
    public static final int rcv_img_time_layout_mb_with_bg = R.dimen.rcv_img_time_layout_mb_with_bg;
    public static final int rcv_img_time_layout_mb_without_bg = R.dimen.rcv_img_time_layout_mb_without_bg;
    public static final int rcv_img_time_layout_mr_with_bg_normal = R.dimen.rcv_img_time_layout_mr_with_bg_normal;
    public static final int rcv_img_time_layout_mr_with_bg_small = R.dimen.rcv_img_time_layout_mr_with_bg_small;
    public static final int rcv_img_time_layout_mr_without_bg = R.dimen.rcv_img_time_layout_mr_without_bg;
    public static final int recv_bubble_padding_left2 = R.dimen.recv_bubble_padding_left2;
    public static final int recv_review_vote_body_width = R.dimen.recv_review_vote_body_width;
    public static final int review_index_collection_item_divider = R.dimen.review_index_collection_item_divider;
    public static final int search_bar_iv_ml2 = R.dimen.search_bar_iv_ml2;
    public static final int select_pen_type_text_size = R.dimen.select_pen_type_text_size;
    public static final int select_view_min_height = R.dimen.select_view_min_height;
    public static final int send_bubble_margin_top = R.dimen.send_bubble_margin_top;
    public static final int send_bubble_margin_top2 = R.dimen.send_bubble_margin_top2;
    public static final int send_bubble_padding_right2 = R.dimen.send_bubble_padding_right2;
    public static final int send_img_time_layout_mb_with_bg = R.dimen.send_img_time_layout_mb_with_bg;
    public static final int send_img_time_layout_mb_without_bg = R.dimen.send_img_time_layout_mb_without_bg;
    public static final int send_img_time_layout_mr_with_bg_normal = R.dimen.send_img_time_layout_mr_with_bg_normal;
    public static final int send_img_time_layout_mr_with_bg_small = R.dimen.send_img_time_layout_mr_with_bg_small;
    public static final int send_img_time_layout_mr_without_bg = R.dimen.send_img_time_layout_mr_without_bg;
    public static final int send_review_vote_body_width = R.dimen.send_review_vote_body_width;
    public static final int small_video_window_nick_height = R.dimen.small_video_window_nick_height;
    public static final int sort_pop_layout_height = R.dimen.sort_pop_layout_height;
    public static final int title_body_height = R.dimen.title_body_height;
    public static final int topic_item_ml = R.dimen.topic_item_ml;
    public static final int topic_item_mr = R.dimen.topic_item_mr;
    public static final int topic_layout_h = R.dimen.topic_layout_h;
    public static final int unselect_pen_type_text_size = R.dimen.unselect_pen_type_text_size;
    public static final int voip_control_bar_height = R.dimen.voip_control_bar_height;
    public static final int voip_title_bar_height = R.dimen.voip_title_bar_height;
    public static final int workspace_item_divider_w = R.dimen.workspace_item_divider_w;
}
