create table if not exists t_userinfo (f_userinfo_id int identity primary key, f_userinfo_code varchar(50), f_user_name varchar(100),
  f_paper_name varchar(100), f_taxpayer_id varchar(50), f_address_phone varchar(200), f_user_phone varchar(50),
  f_paper_account varchar(100), f_email varchar(100), f_idnumber varchar(50));
create table if not exists t_userfiles (f_userfiles_id int identity primary key, f_userinfo_id int, f_table_state varchar(20),
  f_user_type varchar(20), f_card_id varchar(50), f_meter_classify varchar(50), f_meter_brand varchar(50),
  f_inputtor varchar(50), f_balance decimal(18, 2));
create table if not exists t_user_address (id int identity primary key, f_userinfo_id int, f_address varchar(200));
create table if not exists t_sellinggas (id int identity primary key, f_userinfo_id int, f_type varchar(50), f_operator varchar(50),
  f_operatorid varchar(50), f_depname varchar(100), f_depid varchar(50), f_orgid varchar(50), f_orgname varchar(100), f_state varchar(20));
create table if not exists t_othercharge (id int identity primary key, f_userinfo_id int, f_operator varchar(50),
  f_operatorid varchar(50), f_depname varchar(100), f_depid varchar(50), f_orgid varchar(50), f_orgname varchar(100), f_state varchar(20));
create table if not exists t_eticket (id int identity primary key, f_buy_name varchar(100), f_pay_id varchar(50),
  f_buy_address varchar(300), f_buy_openbank varchar(100), f_user_type varchar(20), f_operator varchar(50),
  f_operatorid varchar(50), f_depname varchar(100), f_orgid varchar(50), f_charge_type varchar(50), f_bill_state varchar(20),
  f_sign_result varchar(500), f_bill_code varchar(50), f_bill_number varchar(50), fpqqlsh varchar(100), f_bill_url varchar(500));
create table if not exists t_ticketrelated (id int identity primary key, f_sell_id varchar(50), f_eticket_id varchar(50));
create table if not exists t_singlevalue (name varchar(50), value varchar(200));
create table if not exists t_handplan (id int identity primary key, f_userfiles_id int, f_inputtor varchar(50),
  f_meter_state varchar(20), f_hand_state varchar(20), f_meter_source varchar(50), f_tablebase decimal(18, 2));
create table if not exists t_job (id int identity primary key, job_name varchar(200), operator varchar(50), operator_id varchar(50),
  jobtype varchar(100), count int, content varchar(1000000), progress int, f_state varchar(20));
create table if not exists t_job_execute (id int identity primary key, f_job_id int, f_logic_name varchar(100),
  f_execute_content varchar(1000000), f_state varchar(20));
create table if not exists t_sms (id int identity primary key, f_phone varchar(50), f_content varchar(500), f_state varchar(20));
