package ru.galtatra.protocol.sa.enums;

/**
 * Операции которые может выполнять виртуальный терминал.
 */
public enum SAOperation {
	/**
	 * SAO_NULL is what valueOf(int) returns for any code it cannot map, so 0 doubles as "unknown".
	 */
	SAO_NULL(0),
	/**
	 * Продажа
	 */
	SAO_SALE(1),
	SAO_CASH(2),
	/**
	 * Возврат
	 */
	SAO_REFUND(3),
	/**
	 * Отмена предыдущей операции (аналог закрытия СП)
	 */
	SAO_VOID(4),
	SAO_VOID_CASH_OLD(5),
	SAO_VOID_REFUND_OLD(6),
	SAO_SALE_OFFLINE_OLD(7),
	SAO_CASH_OFFLINE_OLD(8),
	SAO_REFUND_OFFLINE_OLD(9),
	SAO_VOID_SALE_OFFLINE_OLD(10),
	SAO_VOID_CASH_OFFLINE_OLD(11),
	SAO_VOID_REFUND_OFFLINE_OLD(12),
	/**
	 * Запрос баланса карты
	 */
	SAO_BALANCE(13),
	SAO_AUTHORIZATION(14),
	SAO_PRE_AUTHORIZATION(15),
	SAO_COMPLETE(16),
	SAO_BALANCE_OFFLINE_OLD(17),
	SAO_TRANSACTION_LOG(18),
	SAO_TOP_UP(19),
	/**
	 * Unused codes 20 and 27 keep their slots so that later constants keep their numeric values.
	 */
	SAO_20_NOT_USED(20),
	SAO_WAIT(21),
	SAO_MAIL_ORDER(22),
	SAO_VOID_MAIL_ORDER_OLD(23),	
	/**
	 * Открытие смены
	 */
	SAO_LOGON(24),
	/**
	 * Закрытие смены
	 */
	SAO_LOGOFF(25),
	/**
	 * Тест связи (coin)
	 */
	SAO_TEST_CONNECTION(26),
	SAO_27_NOT_USED(27),	
	SAO_VOID_PRE_AUTHORIZATION_OLD(28),
	/**
	 * Возврат (coin)
	 */
	SAO_RETURN(29),
	SAO_VOID_COMPLETE_OLD(30),
	/**
	 * Открытие сессии операционной системы
	 */
	SAO_SESSION_OPEN(31),
	/**
	 * Ввод сессионного ключа (set key for sa operations)
	 */
	SAO_SET_SESSION_KEY(32),
	/**
	 * Закрытие сессии операционной системы
	 */
	SAO_SESSION_CLOSE(33),
	/**
	 * Отправка зашифрованных на сессионном ключе данных
	 */
	SAO_SEND_DATA_CRYPT(34),
	/**
	 * Открыть указанный файл для записи
	 * в виртуальном терминале
	 */
	SAO_FILE_OPEN(35),
	/**
	 * Получить размер открытого файла
	 */
	SAO_FILE_SIZE(36),
	/**
	 * Записать данные в открытый файл
	 */
	SAO_FILE_WRITE(37),
	/**
	 * Прочитать данные из файла
	 */
	SAO_FILE_READ(38),
	/**
	 * Закрыть открытый файл
	 */
	SAO_FILE_CLOSE(39),
	/**
	 * Очистить
	 */
	SAO_DIR_CLEAR(40),
	/**
	 * Прочитать сообщение из лога
	 */
	SAO_MESSAGE(41),
	/**
	 * Переместить курсор в файле
	 */
	SAO_FILE_SEEK(42),
	SAO_FILE_SET_DATE_TIME(43),
	SAO_CALC_MAC(44),
	SAO_GET_PIN(45),
	SAO_UNLOAD_CRYPTOGRAMM(46),
	/**
	 * Продажа с выдачей наличных
	 */
	SAO_SALE_CASH(47),
	SAO_SALE_CASH_OFFLINE_OLD(48),
	/**
	 * Запрос списка услуг
	 */
	SAO_SERVICES(49),
	SAO_SERVICES_OFFLINE_OLD(50),
	SAO_EXCHANGE55(51),
	SAO_FORCED_REQUEST(52),
	/**
	 * Отмена последней выполненной операции через сервлет
	 */
	SAO_REVERSAL(53),
	SAO_FILE_DEL(54),
	SAO_FILE_FIND(55),
	SAO_FILE_RENAME(56),
	SAO_GET_TRACK(57),
	SAO_BILLING_PAYMENT_AUTHORIZATION(58),
	/**
	 * Запрос итога (closeDay)
	 */
	SAO_SETTLEMENT(59),
	/**
	 * Запрос мини-выписки по карте
	 */
	SAO_MINI_STATEMENT(60),
	/**
	 * Оплата услуг
	 */
	SAO_PAYMENT(61),
	SAO_BILLING_PAYMENT(62),
	SAO_CUSTOMIZED(63),
	SAO_ENCRYPT_SETMODE(64),
	SAO_SET_FILE_SIZE(65),
	SAO_LOAD_KEYS(66),
	SAO_PRE_AUTHORIZATION_MOTO(67),
	SAO_COMPLETE_MOTO(68),
	SAO_START_LOAD_DEVICE(69),
	SAO_CALC_DES(70),
	SAO_CREDIT_VOUCHER(71),
	SAO_XML_COMMAND(72),
	SAO_PIN_CHANGE(73),
	SAO_UNBLOCK_APPLICATION(74),
	SAO_LOYALTY_PRG_REQUEST(75),
	SAO_DYNAMIC_KEY_CHANGE(76),
	SAO_GET_KEY_INFO(77),
	SAO_LOAD_PIN_KEY(78),
	SAO_UNBLOCK_OFFLINE_PIN(79),
	SAO_BILLING_PAYMENT_COMPLETE(80),
	SAO_GET_SAM_SERIAL_NUMBERS(81),
	SAO_ACTIVATION_CARD(82),
	SAO_RETURN_CARD(83),
	
	/**
	 * Размер enum
	 */
	SAO_COUNT(84);
	
	SAOperation(int val) { this.value = val; }
	
	private final int value; 
	
	/**
	 * Maps a numeric code back to a constant. Anything outside 1..83 gives SAO_NULL, including
	 * negative values and 84, so SAO_COUNT is never returned. For example, 59 gives SAO_SETTLEMENT
	 * and 100 gives SAO_NULL.
	 */
	public static SAOperation valueOf(int value) {
		SAOperation result = SAO_NULL;
		// The upper bound is SAO_COUNT's value, so a new constant is only reachable if SAO_COUNT
		// is raised above it.
		if (value > result.getValue() && value < SAOperation.SAO_COUNT.getValue()) {
			// The scan compares value, not ordinal, so lookup stays correct even if codes stop
			// matching declaration order.
			for (SAOperation saOperation : values()) {
				if (value == saOperation.getValue()) {
					result = saOperation;
					break;
				}
			}
		}
		return result;
	}
	
	public int getValue() {
		return value;
	}
}
