/*
 * Holds the base addresses of the two remote services and every HTTP endpoint of the main service
 * as string constants. Both base addresses can be overridden with the JVM system properties
 * charjane.chat_server_url and charjane.site_address, and otherwise fall back to built-in
 * defaults. Each endpoint is the main base address followed by a fixed path under one of four
 * groups: /api/Account, /api/Comp, /api/SMS and /api/ElevatorsServices. Callers such as
 * AddCompActivity pass one of these constants to HTTP_Response.HttpPost together with a JSON body.
 */
package com.tallabex.charjane;

public class API_Address {
   /**
    * Read once, when the class is initialised; nothing else in this class uses it, so it serves
    * the separate chat server rather than the endpoints below.
    */
   public static final String CHAT_SERVER_URL = System.getProperty("charjane.chat_server_url", "http://192.168.1.5:8001");
    /**
     * Package-private and not final, but every endpoint constant below is concatenated from it
     * during class initialisation, so assigning it later changes none of them; set the system
     * property before the class is first touched instead.
     */
    static String site_address         = System.getProperty("charjane.site_address", "https://service.example");

   /**
    * Every path ends with a slash, so callers use the constant as is and don't append their own
    * slash.
    */
   public static final String Mobileconfirmation           = site_address + "/api/Account/Mobileconfirmation/";
   public static final String RegisterOrLogin              = site_address + "/api/Account/RegisterOrLogin/";
   public static final String Payment                      = site_address + "/api/Account/Payment/";
   /**
    * A constant's name doesn't always match its path segment, e.g. Pay_address points at PayBank,
    * so search by path when tracing a server call.
    */
   public static final String Pay_address                  = site_address + "/api/Account/PayBank/";
   public static final String Callback                     = site_address + "/api/Account/Callback/";
   public static final String getBackgroundData            = site_address + "/api/Account/BackgroundData/";
   public static final String join                         = site_address + "/api/Account/join/";
   public static final String client_comp_list             = site_address + "/api/Account/client_comp_list/";
   public static final String charge_history               = site_address + "/api/Account/charge_history/";
   public static final String users_info                   = site_address + "/api/Account/UsersInfo/";
   public static final String messenger                    = site_address + "/api/Account/messenger/";
   public static final String SendMessage                  = site_address + "/api/Account/Send_message/";
   public static final String AddComp                      = site_address + "/api/Account/addComp/";
   public static final String ServiceList                  = site_address + "/api/Account/Servicelist/";
   /**
    * This constant points at request_s and vam points at vam; both resolve like the others, base
    * address plus path.
    */
   public static final String Reqs                         = site_address + "/api/Account/request_s/";
   public static final String vam                          = site_address + "/api/Account/vam/";
   public static final String block_unit_list              = site_address + "/api/Account/comp_block_unit_list/";
   public static final String edit_comp_data               = site_address + "/api/Account/edit_comp_data/";
   public static final String remain                       = site_address + "/api/Account/remain/";
   /**
    * From here on the endpoints sit under /api/Comp instead of /api/Account.
    */
   public static final String comp_members                 = site_address + "/api/Comp/comp_members/";
   public static final String add_Member                   = site_address + "/api/Comp/add_Member/";
   public static final String MemberOption                 = site_address + "/api/Comp/MemberOption/";
   public static final String debtor                       = site_address + "/api/Comp/debtor_member/";
   public static final String Charge_yearlist              = site_address + "/api/Comp/Charge_yearList/";
   public static final String ChargeSetting                = site_address + "/api/Comp/ChargeSetting/";
   public static final String edit_delete_insert_charge    = site_address + "/api/Comp/edit_delete_insert_charge/";
   public static final String SendSMS_Message              = site_address + "/api/Comp/SendSMS_Message/";
   public static final String Comp_admin_block_unit        = site_address + "/api/Comp/Comp_admin_block_unit/";
   public static final String Send_monthly_Message_setting = site_address + "/api/Comp/Send_monthly_Message_setting/";
   public static final String assistant                    = site_address + "/api/Comp/assistant/";
   public static final String Block_Units                  = site_address + "/api/Comp/Block_Units/";
   public static final String SendNotificationGroup        = site_address + "/api/Comp/SendNotificationGroup/";
   public static final String chart_incom                  = site_address + "/api/Comp/chart_incom/";
   public static final String balance                      = site_address + "/api/Comp/balance/";
   public static final String income                       = site_address + "/api/Comp/income/";
   public static final String CheckoutRequest              = site_address + "/api/Comp/CheckoutRequest/";
   public static final String AddTransactions              = site_address + "/api/Comp/AddTransactions/";
   /**
    * Here too the name and path differ: SendToAllSMS resolves to .../api/Comp/SendSMSToAll/.
    */
   public static final String SendToAllSMS                 = site_address + "/api/Comp/SendSMSToAll/";
   public static final String SendDebtorUnitSMS            = site_address + "/api/Comp/SendDebtorUnitSMS/";
   /**
    * The two /api/SMS endpoints follow, then three under /api/ElevatorsServices.
    */
   public static final String TransactionsSMSList          = site_address + "/api/SMS/TransactionsList/";
   public static final String paySMS                       = site_address + "/api/SMS/paySMS/";
   public static final String RepairmanComp                = site_address + "/api/ElevatorsServices/RepairmanComp/";
   public static final String ElevatorsService             = site_address + "/api/ElevatorsServices/ElevatorsService/";
   public static final String CompElevatorServiced         = site_address + "/api/ElevatorsServices/CompElevatorServiced/";
}
